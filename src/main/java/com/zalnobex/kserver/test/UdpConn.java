package com.zalnobex.kserver.test;

import com.zalnobex.kserver.udp.DatagramSocketConnection;
import com.fenvavio.lib.Util;

import java.net.DatagramPacket;

public class UdpConn extends DatagramSocketConnection {

	@Override
	public byte[] execute(DatagramPacket datagram_packet) throws Exception {
		// Prints the packet buffer, then returns that same array.
		byte[] data = datagram_packet.getData();
		try {
			Util.dump(data);
			String ss = new String(data, 0, data.length);
			System.out.println("DatagramPacket\n" + ss);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return data;
	}

}
