/*
 * Client thread that keeps one tunnel session to the configured remote. Each round it connects
 * over TLS with the keystore, logs in with auth_user and auth_pass, and registers the connection
 * with the session manager. It then polls until the connection drops. Whether the round succeeds
 * or fails, it unregisters and closes the connection and waits retry_interval seconds before the
 * next round. init must be called before start.
 */
package com.zalnobex.kscvpn.pc;

import com.zalnobex.kscvpn.KscVpn;
import com.zalnobex.kscvpn.VpnException;
import com.fenvavio.lib.log.Klog;

import java.security.KeyStore;

public class KscVpnClient extends Thread {

	private KscVpnSocketConnection conn = null;
	private KeyStore keystore = null;
	/**
	 * Nothing in this class clears the flag, so the reconnect loop lasts as long as the process.
	 */
	private boolean retry = true;

	public void init(KeyStore keystore) {
		this.keystore = keystore;
	}

	public void run() {
		while(retry) {
			KscVpnContext context = KscVpn.getContext();
			try {
				conn = new KscVpnSocketConnection();
				conn.connect(context.getRemote_address(), context.getRemote_port(), keystore);
				conn.authentication(context.getParameter("auth_user"), context.getParameter("auth_pass"));
				// Once registered, the session manager's thread sends this connection's echoes.
				context.getManager().putSession(conn);
				do {
					try {
						// Polls at echo_timeout seconds, e.g. 60 becomes 60000 ms, so a dropped
						// connection can take up to that long to be noticed.
						Thread.sleep(context.getEcho_timeout() * 1000);
					} catch (Exception e) {
					}
				} while(conn.isConnected());
			} catch (VpnException e) {
				Klog.out(1, String.format("KscVpnClient create session VpnException. %s", e.getMessage()));
				Klog.out(0, e);
			} catch (Exception e) {
				Klog.out(1, String.format("KscVpnClient create session Exception. %s", e.getMessage()));
				Klog.out(0, e);
			} finally {
				// Runs after success and after failure alike, so a dead connection is never left
				// in the manager's table before the retry wait.
				context.getManager().removeSession(conn);
				close();
			}
			try {
				Thread.sleep(context.getRetry_interval() * 1000);
			} catch (Exception e) {
			}
		}
	}

	public void close() {
		if (conn != null) {
			try {
				conn.close();
				Klog.out(2, String.format("KscVpnClient close successful."));
			} catch (Exception ignore) {
			}
		}
	}
}
