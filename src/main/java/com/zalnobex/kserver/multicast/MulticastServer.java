/*
 * Runs as a thread that joins a multicast group on the network interface owning the configured
 * interface address, then receives datagrams one at a time and hands each sender's address and
 * payload to the MulticastReceiveAction. init must be called before start, because run reads every
 * field it sets. BUFFER_SIZE is shared with MulticastClient, which reports it as the buffer size.
 */
package com.zalnobex.kserver.multicast;

import com.fenvavio.lib.log.Klog;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;

public class MulticastServer extends Thread {
	/**
	 * Each receive buffer is this long, so a datagram longer than this reaches the action with its
	 * excess bytes dropped.
	 */
	public static int BUFFER_SIZE = 1024;

	private String group_address = "224.1.1.1";
	private String interface_address;
	private int port = 9901;
	private String name = "";
	private MulticastReceiveAction action;

	
	public void init(String name, String group_address, String interface_address, int port, MulticastReceiveAction action)throws Exception{
		this.name = name;
		this.group_address = group_address;
		this.interface_address = interface_address;
		this.port = port;
		this.action = action;
	}

	@Override
	public void run() {
		MulticastSocket ms = null;
		try{
			ms = new MulticastSocket(port);
			
			InetAddress interface_ia = InetAddress.getByName(interface_address);
			InetSocketAddress group = new InetSocketAddress(group_address, port);
			NetworkInterface nif = NetworkInterface.getByInetAddress(interface_ia);
			ms.joinGroup(group,nif);			
			String server_address = ms.getLocalAddress().getHostAddress() + ":" + port;
			Klog.out(2, "MULTICAST SERVER["+name+"] START["+server_address+"] dev=[" + nif.getName() + "], group=[" + group_address + "]");
			boolean loop = true;
			while (loop) {
				try {
					// A fresh buffer for each datagram keeps a request array handed to the action
					// from being overwritten by the next receive.
					byte[] buff = new byte[BUFFER_SIZE];
					DatagramPacket dp = new DatagramPacket(buff, buff.length);
					ms.receive(dp);
					String client_address = dp.getAddress().getHostAddress();
					// Trims the buffer to the received length, so a 5-byte datagram gives the
					// action 5 bytes rather than 1024.
					byte[] request = Arrays.copyOfRange(buff, 0, dp.getLength());
					action.receive(client_address, request);
				} catch (Exception ex) {
					Klog.out(1,ex.getMessage());
					Klog.out(3,ex);
				}
		    }
			Klog.out(2, "MULTICAST SERVER["+name+"] : END");

		} catch (BindException e) {
			Klog.out(1,e.getMessage());
			Klog.out(3,e);
		} catch (Exception e) {
			Klog.out(1,e.getMessage());
			Klog.out(3,e);
		} finally {
			try {
				if (ms != null) {
					ms.close();
				}
			} catch (Exception e) {
				Klog.out(1,e.getMessage());
				Klog.out(3,e);
			}
		}
	}
}
