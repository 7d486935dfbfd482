package com.zalnobex.kserver.test;

import com.zalnobex.kserver.tcp.SocketServerThread;
import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

public class TcpServerTest {

	public static void main(String[] args) throws Exception  {

		DefaultKlogAction log_action = new DefaultKlogAction();
        log_action.setLogLevel("info", ".", "log", true);
        Klog.setEncode(false);
        Klog.setAction(log_action);
        
		SocketServerThread server = new SocketServerThread();
        
        KConfig config = new KConfig();
        config.setStartArgs(args);
        
        
        // The port comes from the start arguments and is 80 if absent. Ports below 1024 may need
        // elevated rights.
        int port = config.getParameterInt("port", 80); 
		// Each accepted connection gets a new TcpIOSConn. The server listens on all IPv4
		// interfaces.
		server.init("com.zalnobex.kserver.test.TcpIOSConn", "tcp server", port, "0.0.0.0");
		server.start();
	}

}
