/*
 * Datagram handler whose execute copies only the packet's valid range, from offset to offset plus
 * length. It dumps that copy with Util.dump and prints it as text in the platform charset. A
 * failure while printing is caught, and the copy is still returned.
 */
package com.zalnobex.kserver.test;

import com.zalnobex.kserver.udp.DatagramSocketConnection;
import com.fenvavio.lib.Util;

import java.net.DatagramPacket;
import java.util.Arrays;

public class UdpConn extends DatagramSocketConnection {

	@Override
	public byte[] execute(DatagramPacket datagram_packet) throws Exception {
		// Prints the received bytes, then returns them as the reply.
		byte[] data = Arrays.copyOfRange(datagram_packet.getData(), datagram_packet.getOffset(), datagram_packet.getOffset() + datagram_packet.getLength());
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
