/*
 * Connects to a VPN server over TLS as a manual client. It loads a client certificate store,
 * prints the socket's enabled cipher suites, and authenticates. It then loops forever, sending an
 * echo and reading a packet each time. Settings come from start arguments, with built-in defaults
 * for each one.
 */
package com.zalnobex.kscvpn.test;

import com.zalnobex.kscvpn.VpnException;
import com.zalnobex.kscvpn.client.KscVpnSession;
import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

import java.security.KeyStore;

import javax.net.ssl.SSLSocket;

import com.fenvavio.ks.Cert;

public class TestClient {
	public static void main(String args[]) throws VpnException, Exception{
		Klog.setEncode(false);
		DefaultKlogAction klogAction=new DefaultKlogAction();
		klogAction.setLogLevel("info",".","log", true);
		Klog.setAction(klogAction);
		KConfig conf=new KConfig();
		conf.setStartArgs(args);
		String cert=conf.getParameter("cert","/Users/tester/Desktop/trial.p12");
		String host=conf.getParameter("host","vpn.example");
		int port=conf.getParameterInt("port",443);
		String user=conf.getParameter("user","user01");
		String pass=conf.getParameter("pass","pass01");
		// The password is logged only as a fixed mask, never in plain text.
		Klog.out(2,String.format("server=%s:%d, cert=%s, user=%s, pass=%s\n",host,port,cert,user,"********"));
		
		KscVpnSession session=new KscVpnSession();		
		Cert ssl=new Cert();
		// The certificate store is opened with an empty password.
		KeyStore ks=ssl.read(cert,"");
		session.connect(host,port,ks,true);
		
		// The cast assumes connect() produced an SSL socket.
		SSLSocket socket=(SSLSocket)session.getSocket();
		String[] suites=socket.getEnabledCipherSuites();
		for(int i=0;i<suites.length;i++){
			System.out.println(suites[i]);
		}
		
		session.authentication(user,pass);				

		while(true){
			session.sendEcho();

			byte[] rbuf =new byte[2000];
			int len=session.readPacket(rbuf);
			// Pauses 500 ms only when nothing was read, so data that keeps arriving is read back
			// to back.
			if(len<=0){
				Thread.sleep(500);
			}
		}
	}
}
