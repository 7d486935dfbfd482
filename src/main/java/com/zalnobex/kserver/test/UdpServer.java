package com.zalnobex.kserver.test;

import com.zalnobex.kserver.udp.DatagramSocketServer;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

public class UdpServer {

	public static void main(String[] args) throws Exception {
        DefaultKlogAction log_action = new DefaultKlogAction();
        log_action.setLogLevel("info", ".", "log", true);
        Klog.setEncode(false);
        Klog.setAction(log_action);

        DatagramSocketServer server = new DatagramSocketServer();
        // Each datagram is handled by UdpConn. The server listens on UDP port 1701 on all IPv4
        // interfaces.
        server.init("com.zalnobex.kserver.test.UdpConn", "udp server", 1701,"0.0.0.0");
        server.start();
	}

}
