/*
 * Runs a UDP request and reply loop on its own thread: one of the init overloads binds the socket
 * and picks the handler, then start runs the loop. Each datagram received goes to the handler's
 * execute, and any bytes it returns go back to the sender's address and port in one datagram. A
 * failure on one packet is logged and the loop keeps receiving.
 */
package com.zalnobex.kserver.udp;

import com.fenvavio.lib.log.Klog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DatagramSocketServer extends Thread {
	
	private String connection_thread_classname = null;
	private DatagramSocketConnection conn = null;
	
	private String  server_name;	
	private DatagramSocket datagram_socket;
	
	public void init(String connection_thread_classname, String server_name, int port, String listening_address) throws Exception {
		this.connection_thread_classname = connection_thread_classname;
		this.server_name = server_name;
		// init must run before start; without it the socket is null and run ends at its first use.
		datagram_socket = new DatagramSocket(new InetSocketAddress(listening_address, port) );
	}

	public void init(DatagramSocketConnection conn, String server_name, int port, String listening_address) throws Exception {
		this.conn =  conn;
		this.server_name = server_name;
		datagram_socket = new DatagramSocket(new InetSocketAddress(listening_address, port) );
	}
	
	public void run()
	{
		// One buffer and packet are reused for every receive, so a handler must copy any bytes it
		// keeps after execute returns.
		byte[]		buf                                    = new byte[1500];
		
		try {			

			Klog.out(2, "Datagram Server(" + server_name + ") Start(" + datagram_socket.getLocalSocketAddress() + ")");
			
			DatagramPacket	datagram_packet	         = new DatagramPacket(buf, buf.length);
			
			boolean		loop	                                   = true;
			
			while ( loop ) {
				try{
					
					datagram_socket.receive(datagram_packet);
					InetAddress faddress = datagram_packet.getAddress();
					int fport = datagram_packet.getPort();
					System.out.println("UDP packet form " + faddress.getHostAddress() + ":" + fport);
					
					DatagramSocketConnection conn = null;
					
					// A handler passed to init serves every packet; otherwise each packet gets a
					// new instance of the named class, which needs a public no-argument
					// constructor.
					if ( this.conn != null ){
						conn = this.conn;
					}else{					
						conn = (DatagramSocketConnection) Class.forName(connection_thread_classname).newInstance();
					}
					byte[] rbuf = conn.execute(datagram_packet);
					if ( rbuf != null ){
						DatagramPacket	rp = new DatagramPacket(rbuf, rbuf.length, faddress, fport);
						datagram_socket.send(rp);
					}		
					
				}catch ( Exception ex ){
					Klog.out(1, ex.getMessage() );
					Klog.out(3, ex);
				}
			}
			
			Klog.out(0, "DIAGRAM SERVER(" + server_name + ") END ");			
			
		} catch (Exception ex) {
			Klog.out(1, ex.getMessage() );
			Klog.out(3, ex);
		} finally{
			close();
		}
	}
	
	private void close(){
		try{
			if ( datagram_socket != null ){
				datagram_socket.close();
			}
		}catch ( Exception ex ){
			Klog.out(1, ex.getMessage() );
			Klog.out(3, ex);
		}
	}
	
}
