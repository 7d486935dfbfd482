package com.zalnobex.kscvpn.client;

import com.zalnobex.kscvpn.VpnException;
import com.zalnobex.kserver.ssl.SSLAuthManager;
import com.zalnobex.kserver.ssl.SSLKeyManager;
import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.log.Klog;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * VPN protocol client without a TUN device: connect, authentication, then one frame per readPacket.
 */
public class KscVpnSession {

	// HEADER
	//  |0:type|1:0|2:size(2byte)|4:data
	//  type 1 auth, 2 auth ok, 3 auth error, 4 echo, 5 echo reply, 6 end, 16 data

	private static final String LF = new String(new byte[] { 0x0A });

	private SSLSocket socket = null;
	private DataInputStream in = null;
	private int frame_type = -1;
	private int echo_interval = 10;
	private int echo_timeout = 60;
	private long send_echo_time = 0;

	/**
	 * The server is trusted through the key store; with client_cert the store's key is offered
	 * as the client certificate.
	 */
	public void connect(String host, int port, KeyStore ks, boolean client_cert) throws VpnException {
		try {
			KeyManager[] km = client_cert ? new KeyManager[] { new SSLKeyManager(ks) } : null;
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(km, new TrustManager[] { new SSLAuthManager(ks) }, null);
			socket = (SSLSocket) sslcontext.getSocketFactory().createSocket(host, port);
			socket.setTcpNoDelay(true);
			socket.startHandshake();
			in = new DataInputStream(socket.getInputStream());
			Klog.out(2, String.format("KscVpnSession connect remote:%s:%d protocol:%s", host, port, socket.getSession().getProtocol()));
		} catch (Exception e) {
			throw new VpnException(101, e);
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public void authentication(String user, String pass) throws VpnException {
		try {
			write(1, ("user=" + user + LF + "pass=" + pass + LF).getBytes("utf8"));
			byte[] b = readFrame();
			while (frame_type == 4) {
				b = readFrame();
			}
			String str = b == null ? "" : new String(b, "utf8");
			if (frame_type == 3) {
				throw new VpnException(104, "認証エラーです。" + str);
			}
			if (frame_type != 2) {
				throw new VpnException(105, "応答タイプが不正です。type:" + frame_type);
			}
			KConfig res = new KConfig();
			res.parse(str, LF);
			if (res.getParameter("address") == null) {
				throw new VpnException(106, "パラメータが不正です。" + str);
			}
			echo_interval = res.getParameterInt("echo_interval", echo_interval);
			echo_timeout = res.getParameterInt("echo_timenout", echo_timeout);
			socket.setSoTimeout(echo_timeout * 1000);
			send_echo_time = new Date().getTime();
			Klog.out(2, String.format("KscVpnSession auth successful. user:%s\n%s", user, str));
		} catch (VpnException e) {
			throw e;
		} catch (Exception e) {
			throw new VpnException(101, e);
		}
	}

	/**
	 * Sends an echo once echo_interval has passed since the last one.
	 */
	public void sendEcho() throws VpnException {
		long now = new Date().getTime();
		if (now - send_echo_time < echo_interval * 1000L) {
			return;
		}
		write(4, new byte[0]);
		send_echo_time = now;
	}

	/**
	 * Reads one frame: data is copied into buf and its length returned; an echo is answered and
	 * gives 0, as does an echo reply; end or end of stream gives -1.
	 */
	public int readPacket(byte[] buf) throws VpnException {
		try {
			byte[] b = readFrame();
			Klog.out(3, String.format("KscVpnSession read type:%d", frame_type));
			if (frame_type == 16) {
				System.arraycopy(b, 0, buf, 0, b.length);
				return b.length;
			}
			if (frame_type == 4) {
				write(5, new byte[0]);
			}
			return (frame_type == 6 || frame_type == -1) ? -1 : 0;
		} catch (VpnException e) {
			throw e;
		} catch (Exception e) {
			throw new VpnException(524, e);
		}
	}

	/**
	 * Returns the frame's data and leaves its type in frame_type, -1 at end of stream.
	 */
	private byte[] readFrame() throws Exception {
		frame_type = in.read();
		if (frame_type < 0) {
			return null;
		}
		in.readUnsignedByte();
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return b;
	}

	private synchronized void write(int type, byte[] b) throws VpnException {
		try {
			OutputStream os = socket.getOutputStream();
			os.write(new byte[] { (byte) type, 0, (byte) (b.length >> 8), (byte) b.length });
			os.write(b);
			os.flush();
		} catch (Exception e) {
			throw new VpnException(522, e);
		}
	}
}
