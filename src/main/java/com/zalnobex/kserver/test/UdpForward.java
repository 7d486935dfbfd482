package com.zalnobex.kserver.test;

import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Relays each datagram to the upstream host (forward_address, forward_port; 203.0.113.10:1701 if
 * absent) and sends its single reply back to the original sender. Packets are handled one at a time.
 */
public class UdpForward 
extends Thread {

	private String server_name;
	private DatagramSocket datagram_socket;
	private static KConfig param = new KConfig();


	public static void main(String[] args) throws Exception {
		param.setStartArgs(args);
        DefaultKlogAction log_action = new DefaultKlogAction();
        log_action.setLogLevel("info", ".", "log", true);
        Klog.setEncode(false);
        Klog.setAction(log_action);

        UdpForward server = new UdpForward();
        server.init("udp forward server", param.getParameterInt("port", 1701), param.getParameter("address", "0.0.0.0"));
        server.start();
	}

	/**
	 * set listening server
	 *
	 * @param port
	 * @throws Exception
	 */
	public void init(
		String server_name,
		int port,
		String listening_address
	)
	throws Exception {
		this.server_name = server_name;

		datagram_socket = new DatagramSocket(new InetSocketAddress(listening_address,port));
	}

	
	public void run() {
		// 1500 bytes matches a typical Ethernet MTU; longer datagrams are truncated.
		byte[] buf = new byte[1500];
		try {
			Klog.out(2,String.format("Datagram Server(%s) Start(%s)",
					 server_name, datagram_socket.getLocalSocketAddress()));

			// The packet is reused for every receive, and getLength then gives the size of the
			// current datagram only.
			DatagramPacket datagram_packet = new DatagramPacket(buf,buf.length);
			boolean loop = true;
			// forwarding socket, reused for every packet until a failure
			DatagramSocket tosocket = null;
			while(loop) {
				try {
					datagram_socket.receive(datagram_packet);
					InetAddress	faddress = datagram_packet.getAddress();
					int	fport = datagram_packet.getPort();
					Klog.out(2,String.format("UDP packet form %s:%d", faddress.getHostAddress(), fport));
					// Created on first use and again after a failure. Its 30-second timeout makes an
					// unanswered forward throw, so the loop moves on to the next packet.
					if(tosocket == null) {
						tosocket = new DatagramSocket();
						tosocket.setSoTimeout(30 * 1000);
					}
					InetAddress IPAddress = InetAddress.getByName(param.getParameter("forward_address", "203.0.113.10"));

					byte[] receiveData = new byte[1024];
					DatagramPacket sendPacket = new DatagramPacket(datagram_packet.getData(), datagram_packet.getLength(), IPAddress, param.getParameterInt("forward_port", 1701));
					tosocket.send(sendPacket);
					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
					tosocket.receive(receivePacket);

					// faddress and fport were taken before forwarding, so the reply goes to the
					// client that sent the datagram.
					DatagramPacket rp = new DatagramPacket(receivePacket.getData(), receivePacket.getLength(), faddress, fport);
					datagram_socket.send(rp);
					
				} 
				catch(Exception ex) {
					// A failure while handling one packet is logged and the loop continues. The
					// forwarding socket is dropped, so a reply that comes after the timeout is not
					// taken as the next packet's reply.
					Klog.out(1,ex.getMessage());
					Klog.out(1,ex);
					if(tosocket != null) {
						tosocket.close();
						tosocket = null;
					}
				}
			}
			Klog.out(0,"DIAGRAM SERVER(" + server_name + ") END ");
		}
		catch(Exception e) { 
			Klog.out(1,e.getMessage());
			Klog.out(3,e);
		}
		finally {
			close();
		}
	}

	/**
	 * end socket
	 *
	 */
	private void close() {
		try {
			if(datagram_socket!=null) {
				datagram_socket.close();	
			}
		} 
		catch (Exception e) {
			Klog.out(1,e.getMessage());
			Klog.out(3,e);
		} 
	}


}
