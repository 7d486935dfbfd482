/*
 * Relays datagrams from a listening socket to one fixed target on its own thread, and starts a
 * UdpProxyReterner that carries the target's replies back. The two threads share both sockets: the
 * reterner receives on the outbound socket and sends through the listening one. When either thread
 * closes the outbound socket after a failure, the next received packet builds a new outbound
 * socket and a new reterner.
 */
package com.zalnobex.kserver.udp;

import com.fenvavio.lib.Util;
import com.fenvavio.lib.log.Klog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpProxyForwarder extends Thread {

	private String listener_address;
	private int listener_port = 1701;
	private String to_address;
	private int to_port = 0;
	
	private DatagramSocket from;
	private DatagramSocket to;
	
	private UdpProxyReterner reterner;
	
	private int packet_size = 1500;
	private int outtype = 0;
	private boolean loop = false;
	
	/**
	 * Binds the listening socket before starting the thread, so a bind failure is thrown to the
	 * caller and no thread runs; the no-argument start then runs run.
	 */
	public void start(String listener_address, int listener_port, String forward_address, int forward_port, int outtype ) throws Exception
	{
		
		this.listener_address = listener_address;
		this.listener_port = listener_port;
		this.to_address = forward_address;
		this.to_port = forward_port;
		this.outtype = outtype;
		
		from = new DatagramSocket( listener_port ,InetAddress.getByName(listener_address));
		start();
	}
	
	public void run() {
		
		Klog.out(2,"UdpProxyForwarder start. " +  listener_address + ":" + listener_port + "->" + to_address + ":" + to_port);
		
		loop = true;
		byte[] buf = new byte[packet_size];
		
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		while (loop) {

			try {
								
				from.receive(dp);
				
				// The outbound socket and its return thread are made when none exists, it is not
				// connected, or an error closed it. The sender of that packet becomes the only
				// address replies are returned to.
				if ( to == null || !to.isConnected() || to.isClosed() ){
					 
					 to = new DatagramSocket();
					 to.connect(InetAddress.getByName(to_address),to_port);
										 
					 Klog.out(2,"UdpProxyForwarder connect. " +  from.getLocalAddress().getHostAddress() + ":" + from.getLocalPort() + "->" + to_address + ":" + to_port);
					 
					 reterner = new UdpProxyReterner();
					 reterner.start(to, from, dp.getAddress(), dp.getPort(), outtype);
					  
				}
				
				// sp shares dp's buffer and sends only the received length; send returns before
				// the next receive reuses the buffer.
				DatagramPacket sp = new DatagramPacket(dp.getData(), dp.getLength(), InetAddress.getByName(to_address), to_port );
				to.send(sp);
				
			
				String outstr = "";
				// Other outtype values log an empty string.
				if ( outtype == 1 ){
					outstr = String.format("forward %s:%d size:%d\n%s", to.getLocalAddress().getHostAddress(), to.getLocalPort(), dp.getLength(), new String(dp.getData(), 0, dp.getLength()) );
				}else if (outtype == 2 ){
					outstr = String.format("forward %s:%d size:%d\n%s", to.getLocalAddress().getHostAddress(), to.getLocalPort(), dp.getLength(), Util.byteToFormatHexString(dp.getData(), dp.getLength()));					
				}else if (outtype == 3 ){
					outstr = String.format("forward %s:%d size:%d", to.getLocalAddress().getHostAddress(), to.getLocalPort(), dp.getLength());					
				}								
				Klog.out(2, outstr);
				
			} catch (Exception e) {
				
				Klog.out(1,"UdpProxyForwarder failed. " + e.getMessage() + " " + 
										"" + listener_address + ":" + listener_port + "->" + to_address + ":" + to_port);
				
				Klog.out(0, e);
				
				// Closing the outbound socket also ends the reterner blocked on it, and the check
				// above then replaces both for the next packet; the listening socket stays open.
				this.close();
			}
		}
		
		if (from != null) {
			try {
				from.close();
			} catch (Exception ce) {
			}
		}

	}
	
	public void close(){
		if (to != null) {
			try {
				to.close();
			} catch (Exception ce2) {
			}
		}	
	}

}
