package com.zalnobex.kserver.test;

import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpClient {

	private static KConfig param = new KConfig();
	
	public static void main(String[] argv) {
		param.setStartArgs(argv);

		DefaultKlogAction log_action = new DefaultKlogAction();
		log_action.setLogLevel("info", param.getParameter("logpath", "."), "udp_client_%s.log", true);
        Klog.setEncode(false);
        Klog.setAction(log_action);
        
        String address = param.getParameter("address", "127.0.0.1");
        int port = param.getParameterInt("port", 1701);
        String data = param.getParameter("data", "test data");
        
        Klog.out(2, String.format("UdpClient to:%s:%d data:%s", address, port, data));
        
		DatagramSocket dsocket = null;
		try {
			dsocket = new DatagramSocket();

			InetAddress IPAddress = InetAddress.getByName(address);

			byte[] sendData = data.getBytes("utf8");
			// receive truncates a reply longer than 1024 bytes to the buffer length.
			byte[] receiveData = new byte[1024];
			
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);
			// The timeout is set before sending, so receive throws after 30 seconds (30 * 1000 ms)
			// with no reply instead of blocking forever.
			dsocket.setSoTimeout(30 * 1000);
			dsocket.send(sendPacket);
			
			DatagramPacket receivePacket
              = new DatagramPacket(receiveData, receiveData.length);

			dsocket.receive(receivePacket);
			
			String rdata = new String(receivePacket.getData(), 0, receivePacket.getLength(), "utf8");
			Klog.out(2, String.format("UdpClient receive:%s", rdata));
	        
    	} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if(dsocket != null) {
				try { dsocket.close(); } catch (Exception e) {};
			}
		}
	}

}
