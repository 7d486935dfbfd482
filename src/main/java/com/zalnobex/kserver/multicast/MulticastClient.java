package com.zalnobex.kserver.multicast;

import com.fenvavio.lib.log.Klog;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastClient {
	private String group_address = "224.1.1.1";
	private String interface_address;
	private int port = 9901;
	private int ttl = 1;
	
	public MulticastClient(){
	
	}
	public void init(String group_address, String interface_address, int port){
		this.group_address = group_address;
		this.interface_address = interface_address;
		this.port = port;
	}
	public void init(String group_address, int port){
		this.group_address = group_address;
		this.port = port;
	}
	/**
	 * Each call opens a socket bound to the configured port and joins the group before sending;
	 * without an interface address the system default interface is used. The socket is closed
	 * when the call ends.
	 */
	public void send(byte[] buf) throws Exception{
		MulticastSocket ms = null;
		InetAddress group = InetAddress.getByName(group_address);
		ms = new MulticastSocket(port);
		try{
			ms.joinGroup(group);
			if(interface_address != null){
				InetAddress interface_ia = InetAddress.getByName(interface_address);
				ms.setInterface(interface_ia);
			}
			// Passing true asks to disable loopback, so receivers on this host may not see the packet.
			ms.setLoopbackMode(true);
			ms.setTimeToLive(ttl);		// local="TTL0" , local network  = "TTL1"
			
			DatagramPacket dp = new DatagramPacket(buf, buf.length, group, port);
			Klog.out(3, "MulticastSend interface=["+ms.getNetworkInterface().getName()+"], data=["+new String(buf)+"]");
			ms.send(dp);
		}finally{
			ms.close();
		}
	}
	/**
	 * マルチキャストバッファーサイズを取得する。
	 * @return バッファーサイズ(byte)
	 */
	public static int getBuffer_size() {
		return MulticastServer.BUFFER_SIZE;
	}
}
