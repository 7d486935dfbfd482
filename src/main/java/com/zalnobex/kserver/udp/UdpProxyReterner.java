/*
 * Carries replies back for a UdpProxyForwarder: on its own thread it receives on the forwarder's
 * connected outbound socket. Each datagram, cut to its 1500-byte buffer, is resent through the
 * listening socket to the one client address it was given. It runs until any exception, which also
 * closes the outbound socket.
 */
package com.zalnobex.kserver.udp;

import com.fenvavio.lib.Util;
import com.fenvavio.lib.log.Klog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpProxyReterner extends Thread {

	private DatagramSocket from;
	private DatagramSocket to;
	
	private InetAddress to_address;
	private int to_port;
	
	private int packet_size = 1500;
	private int outtype = 0;
	private boolean loop = false;
	
	/**
	 * Parameters are in reply direction: from is the outbound socket, to is the listening socket,
	 * and to_address and to_port are the client that sent the first packet.
	 */
	public void start(DatagramSocket from, DatagramSocket to, InetAddress to_address, int to_port, int outtype ) throws Exception
	{		
		this.from = from;
		this.to = to;
		this.to_address = to_address;
		this.to_port = to_port;
		this.outtype = outtype;
		start();
	}
	
	public void run() {
		
		// from is connected, so getInetAddress and getPort give the forward target.
		Klog.out(2,"UdpProxyReterner start. " +  from.getInetAddress().getHostAddress() + ":" + from.getPort() + "->" + to_address + ":" + to_port);
		
		try{
			
			loop = true;
			byte[] buf = new byte[packet_size];			
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			while (loop) {
				
				from.receive(dp);											
				DatagramPacket sp = new DatagramPacket(dp.getData(), dp.getLength(), to_address, to_port);
				to.send(sp);
				
				String outstr = "";
				if ( outtype == 1 ){
					outstr = String.format("return %s:%d size:%d\n%s", to.getLocalAddress().getHostAddress(), to.getLocalPort(), dp.getLength(), new String(dp.getData(), 0, dp.getLength()) );
				}else if (outtype == 2 ){
					outstr = String.format("forward %s:%d size:%d\n%s", to.getLocalAddress().getHostAddress(), to.getLocalPort(), dp.getLength(), Util.byteToFormatHexString(dp.getData(), dp.getLength()));					
				}else if (outtype == 3 ){
					outstr = String.format("forward %s:%d size:%d", to.getLocalAddress().getHostAddress(), to.getLocalPort(), dp.getLength());					
				}								
				Klog.out(2, outstr);
				
			}
			
		}catch ( Exception ex ){
			Klog.out(1,"UdpProxyReterner failed. " + ex.getMessage() + " " );
			Klog.out(0,ex);
			// Closed, so the forwarder makes a new outbound socket and return thread for the next
			// packet instead of sending where no one returns the replies.
			from.close();
		}
		
		
	}

}
