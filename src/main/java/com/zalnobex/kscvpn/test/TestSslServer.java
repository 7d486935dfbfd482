/*
 * Starts a TLSv1 server on port 8443 on all interfaces, without client certificate checks. Each
 * accepted connection is handled by TestConn, which the server is given by class name.
 */
package com.zalnobex.kscvpn.test;

import com.zalnobex.kserver.ssl.SSLSocketServerThread;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

import java.security.KeyStore;

import com.fenvavio.ks.Cert;

public class TestSslServer {
	public static void main(String args[]) throws Exception{
		Klog.setEncode(false);
		DefaultKlogAction klogAction=new DefaultKlogAction();
		klogAction.setLogLevel("info",".","log", true);
		Klog.setAction(klogAction);
		
		SSLSocketServerThread s=new SSLSocketServerThread();
		s.setProtocol("TLSv1");
		s.setClient_auth(false);
		Cert ssl=new Cert();
		// The server certificate store is read with an empty password.
		KeyStore ks=ssl.read("/test/kscvpn/server.p12","");		
		s.init("com.zalnobex.kscvpn.test.TestConn","Test",8443,"0.0.0.0",ks);		
		s.start();
	}
}
