/*
 * Starts a plain TCP server on all interfaces that handles each connection with TestConn. The port
 * comes from the start arguments and defaults to 8080.
 */
package com.zalnobex.kscvpn.test;

import com.zalnobex.kserver.tcp.SocketServerThread;
import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

public class TestTcpServer {
	public static void main(String args[]) throws Exception{
		DefaultKlogAction klogAction=new DefaultKlogAction();
		klogAction.setLogLevel("info",".","log", true);
		Klog.setEncode(false);
		Klog.setAction(klogAction);
		SocketServerThread s=new SocketServerThread();
		KConfig c=new KConfig();
		c.setStartArgs(args);
		int port=c.getParameterInt("port",8080);
		// The handler is given as a fully qualified class name, so it must match TestConn's
		// package and name.
		s.init("com.zalnobex.kscvpn.test.TestConn","tcp server",port,"0.0.0.0");		
		s.start();
	}
}
