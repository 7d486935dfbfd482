/*
 * TLS listener that gives each accepted client a tunnel device and an address. init builds an
 * SSLContext from the keystore, with keys via SunX509 and trust checks via SSLAuthManager over the
 * same keystore, and binds the socket. setClient_auth must therefore be called before init to take
 * effect on the listening socket. run accepts connections in a loop, and action assigns the first
 * free ktunNNNN slot in the context's client range, then registers and starts a
 * KscVpnSocketConnection. close ends the loop by closing the socket, which makes the blocked
 * accept throw.
 */
package com.zalnobex.kscvpn.pc;

import com.zalnobex.kscvpn.KscVpn;
import com.zalnobex.kscvpn.VpnException;
import com.zalnobex.kserver.ssl.SSLAuthManager;
import com.fenvavio.lib.log.Klog;
import com.fenvavio.lib.net.KNetUtil;

import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class KscVpnServer extends Thread {

	private SSLServerSocket server_socket;
	private boolean loop;
	/**
	 * Becomes true when run begins and is never reset.
	 */
	private boolean started = false;
	private boolean client_auth = false;
	private String protocol = "TLS";

	public void init(String listen, int port, KeyStore sslkeystore) throws VpnException {
		SSLContext sslcontext = null;
		SSLServerSocketFactory sslsocketfactory = null;
		TrustManager tm[] = null;
		KeyManager[] km = null;
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			// The keystore's keys are unlocked with an empty password, the same one main uses to
			// read the PKCS#12 file.
			kmf.init(sslkeystore, "".toCharArray());
			km = kmf.getKeyManagers();
			// 証明局チェックあり
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(sslkeystore);
			tm = tmf.getTrustManagers();
			// キーストアを使う独自TrustManagerで置き換え
			tm = new TrustManager[] { new SSLAuthManager(sslkeystore) };
			sslcontext = SSLContext.getInstance(protocol);
			sslcontext.init(km, tm, null);
			sslsocketfactory = sslcontext.getServerSocketFactory();
			if (listen != null) {
				InetAddress ia = InetAddress.getByName(listen);
				// A backlog of -1 tells the socket to use its default queue length.
				server_socket = (SSLServerSocket) sslsocketfactory.createServerSocket(port, -1, ia);
			} else {
				// With no listen address, the socket binds on all local interfaces.
				server_socket = (SSLServerSocket) sslsocketfactory.createServerSocket(port);
			}
			server_socket.setNeedClientAuth(client_auth);
			Klog.out(2, String.format("KscVpnServer initialized. listen(%s:%d)", listen, port));
		} catch (Exception e) {
			Klog.out(1, String.format("KscVpnServer initialized error. listen(%s:%d) message:%s", listen, port, e.getMessage()));
			throw new VpnException(510, e);
		}
	}

	public void run() {
		try {
			loop = true;
			started = true;
			Klog.out(2, String.format("kscpvn listen(%s:%d)", KscVpn.getContext().getListen(), KscVpn.getContext().getPort()));
			while (loop) {
				SSLSocket socket = null;
				try {
					socket = (SSLSocket) server_socket.accept();
					// Client authentication is also required on each accepted socket when it is
					// enabled.
					if (client_auth) {
						socket.setNeedClientAuth(true);
					}
					// Sessions are handed out one at a time on this thread, so two accepts never
					// race for the same free slot here.
					action(socket);
				} catch (VpnException e) {
					Klog.out(1, String.format("KscVpnServer create session VpnException. %s", e.getMessage()));
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception ignore) {
						}
					}
				} catch (Exception e) {
					// A failed session only closes its own socket, and the listener keeps
					// accepting.
					Klog.out(1, String.format("KscVpnServer create session Exception. %s", e.getMessage()));
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception ignore) {
						}
					}
				}
			}
			// close is called here and again in finally; running it twice is harmless.
			close();
			Klog.out(2, String.format("KscVpnServer was finished."));
		} catch (Exception e) {
			Klog.out(1, String.format("KscVpnServer server error.  %s", e.getMessage()));
			Klog.out(3, e);
		} finally {
			close();
		}
	}
	
	public void action(SSLSocket socket) throws VpnException {
		Klog.out(2, String.format("KscVpnServer accept remote:%s", socket.getRemoteSocketAddress().toString()));
		// IPを持っているかチェック。
		long[] r = KscVpn.getContext().getVpn_client_range();
		try {
			for(long i = r[0]; i <= r[1]; i++) {
				String device_id = String.format("ktun%04d", (i - r[0] + 1));
				if (KscVpn.getContext().getManager().getSession(device_id) == null) {
					try {
						String remote_address = KNetUtil.longAddressToString(i);
						KscVpnSocketConnection conn = new KscVpnSocketConnection();
						conn.initSession(socket, device_id, remote_address, KscVpn.getContext().getVpn_gateway_address(), KscVpn.getContext().getVpn_network_prefix());
						KscVpn.getContext().getManager().putSession(conn);
						conn.start();
					} catch (Exception e) {
						Klog.out(1, String.format("KscVpnServer accept error. remote:%s %s", socket.getRemoteSocketAddress().toString(), e.getMessage()));
						Klog.out(0, e);
						// run closes the socket.
						throw e;
					}
					// Stops at the first free slot, so each accept uses at most one address.
					return;
				}
			}
			Klog.out(1, String.format("KscVpnServer no address. "));
			try {
				socket.close();
			} catch (Exception ignore) {}
			// This is thrown inside the try, so it reaches the caller as code 512 with the 511
			// error as its cause.
			throw new VpnException(511, "アドレスに空きがありません。");
		} catch (Exception e) {
			// Every failure in action leaves as code 512.
			throw new VpnException(512, e);
		}
	}

	public void close() {
		// Clearing the flag before closing the socket means the exception from the interrupted
		// accept ends the loop instead of being retried.
		loop = false;
		try {
			if (server_socket != null) {
				server_socket.close();
			}
			Klog.out(2, String.format("KscVpnServer close successful."));
		} catch (Exception ignore) {}
	}
	
	public boolean isStarted() {
		return started;
	}

	public void setClient_auth(boolean client_auth) {
		this.client_auth = client_auth;
	}
	
	public boolean isClient_auth() {
		return client_auth;
	}
}
