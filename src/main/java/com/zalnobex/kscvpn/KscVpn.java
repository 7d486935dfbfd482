/*
 * Entry point that loads settings into the shared context and then starts the worker threads. It
 * reads the start arguments, optionally loads a native library, starts the session manager and
 * reads the PKCS#12 keystore. With the "server" option it starts a TLS listener; otherwise it
 * starts a client that keeps reconnecting. Either way it then starts a management server on
 * man_port. Other classes reach the one context through getContext, and exit closes the listener,
 * the session manager and the client before ending the JVM.
 */
package com.zalnobex.kscvpn;

import com.zalnobex.kscvpn.pc.KscVpnClient;
import com.zalnobex.kscvpn.pc.KscVpnContext;
import com.zalnobex.kscvpn.pc.KscVpnServer;
import com.zalnobex.kscvpn.pc.KscVpnSessionManagerServer;
import com.fenvavio.lib.log.Klog;

import java.security.KeyStore;

import com.fenvavio.ks.Cert;

public class KscVpn extends Thread {

	private static KscVpnContext context = new KscVpnContext();
	private static KscVpnServer server = new KscVpnServer();
	private static KscVpnClient client = new KscVpnClient();

	/**
	 * Shuts down in a fixed order (listener and session manager, then client), then ends the
	 * process with status 0.
	 */
	public static void exit() {
		Klog.out(2, String.format("KscVpn exit."));
		if (server != null) {
			server.close();
			context.getManager().close();
		}
		if (client != null) {
			client.close();
		}
		System.exit(0);
	}
	
	/*
	 * 全体的なcontext情報
	 */
	public static KscVpnContext getContext() {
		return context;
	}

	public static void main(String[] args) {
		try {
			context.init(args);
			// disable_load_library lets the program start without any native library.
			if (context.isSpecified("disable_load_library")) {
				Klog.out(2, String.format("KscVpn disable_load_library "));
			} else {
				// The library name defaults to "tun64"; System.loadLibrary maps it to the
				// platform's file name and throws if it is not found.
				String lib = context.getParameter("lib", "tun64");
				System.loadLibrary(lib);
				Klog.out(2, String.format("KscVpn loadLibrary successful. lib:%s", lib));
			}
			// The manager thread must be running before a server or client registers sessions,
			// because it sends their echoes.
			context.getManager().start();
			Cert ssl = new Cert();
			KeyStore ks = ssl.read(context.getPkcs12(), "");
			if (context.isSpecified("server")) {
				server = new KscVpnServer();
				if (context.isSpecified("disable_client_auth")) {
					Klog.out(2, String.format("KscVpn disable_client_auth:true"));
					server.setClient_auth(false);
				} else {
					server.setClient_auth(true);
				}
				server.init(context.getListen(), context.getPort(), ks);
				server.start();
			} else {
				client = new KscVpnClient();
				client.init(ks);
				client.start();
			}
			KscVpnSessionManagerServer smserver = new KscVpnSessionManagerServer(context.getMan_port());
			smserver.start();
		} catch (VpnException e) {
			Klog.out(1, String.format("KscVpn VpnException. message:%s", e.getVpnMessage()));
		} catch (Exception e) {
			Klog.out(1, String.format("KscVpn Exception. message:%s", e.getMessage()));
		}
	}
}
