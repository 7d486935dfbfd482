/*
 * Packet handler contract: execute gets a received packet and returns reply bytes, or null to send
 * none.
 */
package com.zalnobex.kserver.udp;

import java.net.DatagramPacket;

public abstract class DatagramSocketConnection {
	
	protected DatagramPacket datagram_packet;
	
	public abstract byte[] execute(DatagramPacket datagram_packet)throws Exception ;

}
