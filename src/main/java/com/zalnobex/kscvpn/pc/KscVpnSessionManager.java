/*
 * Keeps the live connections in a Hashtable keyed by device id, shared by the server, the client
 * and the management side. run is a keepalive thread. Every echo_interval seconds it sends an echo
 * on each connected session, removes and closes any session whose send throws, and asks the
 * context to reload the auth file. getStatusInfo joins each session's info, and close stops the
 * thread and closes every session still in the table.
 */
package com.zalnobex.kscvpn.pc;

import com.zalnobex.kscvpn.KscVpn;
import com.zalnobex.kscvpn.VpnException;
import com.fenvavio.lib.log.Klog;

import java.util.Enumeration;
import java.util.Hashtable;

public class KscVpnSessionManager extends Thread {

	private Hashtable<String, KscVpnSocketConnection> sessions = new Hashtable<String, KscVpnSocketConnection>();
	private boolean loop = true;

	public void removeSession(KscVpnSocketConnection conn) {
		// "" + turns a null device id into the key "null", since Hashtable rejects null keys;
		// removal and storage build the key the same way.
		sessions.remove("" + conn.getDevice_id());
	}

	public void putSession(KscVpnSocketConnection conn) {
		sessions.put("" + conn.getDevice_id(), conn);
	}

	public KscVpnSocketConnection getSession(String device_id) {
		return sessions.get(device_id);
	}

	public Hashtable<String, KscVpnSocketConnection> getSessions() {
		return sessions;
	}

	public void run() {
		Klog.out(2, String.format("KscVpnSessionManager start."));
		while (loop) {
			// A Hashtable's keys() enumeration does not fail on changes, so sessions may be added
			// or removed while this loop runs.
			Enumeration<String> keys = sessions.keys();
			try {
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					// A session removed by another thread after keys() was taken returns null
					// here and is skipped.
					KscVpnSocketConnection conn = sessions.get(key);
					// Sessions that are no longer connected are skipped but left in the table;
					// their owners remove them.
					if (conn != null && conn.isConnected()) {
						try {
							conn.sendEcho();
						} catch (VpnException e) {
							Klog.out(1, String.format("KscVpnSessionManager send echo VpnException %s", e.getMessage()));
							// Removed before closing, so a later pass does not pick the session up
							// again.
							sessions.remove(key);
							conn.close();
						} catch (Exception e) {
							Klog.out(1, String.format("KscVpnSessionManager send echo Exception %s", e.getMessage()));
							sessions.remove(key);
							conn.close();
						}
					}
				}
			} catch (Exception e) {
				Klog.out(1, String.format("KscVpnSessionManager echo thread error. %s", e.getMessage()));
				Klog.out(0, e);
			}
			// Reloading on every cycle means edits to the auth file take effect within one echo
			// interval.
			KscVpn.getContext().loadAuth();
			try {
				// echo_interval is in seconds, e.g. 10 becomes 10000 ms between passes.
				Thread.sleep(KscVpn.getContext().getEcho_interval() * 1000);
			} catch (Exception ignore) {
			}
		}
	}

	public String getStatusInfo() {
		Enumeration<String> keys = sessions.keys();
		StringBuffer sb = new StringBuffer();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			KscVpnSocketConnection conn = sessions.get(key);
			if (conn != null) {
				sb.append(conn.getInfo());
			}
		}
		return sb.toString();
	}
	
	public void close() {
		// The thread stops after its current pass and sleep, not at once.
		loop = false;
		Enumeration<String> keys = sessions.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			KscVpnSocketConnection conn = sessions.get(key);
			if (conn != null) {
				// Connections are closed but stay in the table.
				conn.close();
			}
		}
	}
}
