/*
 * Relays UDP between a local listener and a forward address. start records both addresses and
 * starts the thread; run binds a non-blocking listener, waits on a selector, and when the listener
 * is readable opens a connected channel to the forward address and passes both to forward. forward
 * ties the listener to the first sender, copies that sender's datagrams to the forward target and
 * its replies back, sends one-byte keep-alives after idle periods, and on timeout or error closes
 * the forward channel and the selector.
 */
package com.zalnobex.kserver.nio;

import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public class NioForwarder extends Thread{
	private String listener_address;
	private int listener_port=1701;
	private int packet_size = 1400;
	private Selector selector;
	private InetSocketAddress receive_socket_address;
	private InetSocketAddress forward_socket_address;

	/**
	 * Stores the addresses before Thread.start, because run reads receive_socket_address and
	 * forward_socket_address.
	 */
	public void start(String listener_address ,int listener_port
						,String forward_address, int forward_port) throws Exception{
		this.listener_address = listener_address;
		this.listener_port = listener_port;
		this.receive_socket_address = new InetSocketAddress(listener_address,listener_port);	
		this.forward_socket_address = new InetSocketAddress(forward_address,forward_port);	

		this.start();
	}
	public void run(){
   
		DatagramChannel listener_channel = null;	
		DatagramChannel receive_channel = null;	
		DatagramChannel forward_channel = null;	

		try{
			// listener 作成
			listener_channel = DatagramChannel.open();
			listener_channel.socket().bind(receive_socket_address);
			// A channel must be non-blocking before it can be registered with a selector.
			listener_channel.configureBlocking(false);
			
			selector = Selector.open();
			listener_channel.register(selector, SelectionKey.OP_READ, null);
			Klog.out(2,"UdpNioForwarder start. "+receive_socket_address.getHostName()+":"+receive_socket_address.getPort());
			
			while(selector.select() > 0){
			  Set<SelectionKey> keys = selector.selectedKeys();
			  Iterator<SelectionKey> it = keys.iterator();
				while(it.hasNext()){
					try{
						SelectionKey key = it.next();
						// The selector does not clear its selected set, so each key is removed to
						// keep it from being handled again.
						it.remove();
						if(!key.isValid()) continue;
						if(!key.isReadable()) continue;
						receive_channel = (DatagramChannel) key.channel();
						// forward 作成
						forward_channel = DatagramChannel.open();
						forward_channel.connect(this.forward_socket_address);
						// Non-blocking, so read in forward returns 0 at once when no reply is
						// waiting.
						forward_channel.configureBlocking(false);
						
						this.forward(receive_channel,forward_channel);
					}catch(Exception e){
						Klog.out(1, "システム異常です。 " + e.getMessage());
						Klog.out(0, e);
						// Disconnecting lets the listener accept datagrams from any sender again.
						try{receive_channel.disconnect();}catch(Exception ee){}
					}
				}
			}
		}catch(Exception e){
			Klog.out(1, "システム異常です。 " + e.getMessage());
			Klog.out(0, e);
		}finally{
			// forward may have closed the selector already; the listener channel is closed here
			// either way.
			try{listener_channel.close();}catch(Exception e){}
			if(selector != null && selector.isOpen()){
				try{
					for(SelectionKey key : selector.keys()){
						key.channel().close();
					}
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
	}
	private void forward(DatagramChannel receive_channel, DatagramChannel forward_channel) throws Exception{
    // Datagrams longer than packet_size are cut to it, the rest being dropped by receive.
    ByteBuffer packet = ByteBuffer.allocate(this.packet_size);
    boolean idle;
    int rlen;
    
    try{
    	int timer=0;
	    while (true) {
	        idle = true;
	        // Being non-blocking, receive returns null when nothing is waiting; once connected it
	        // accepts only datagrams from the connected peer.
	        InetSocketAddress receive_socket =  (InetSocketAddress)receive_channel.receive(packet);
	        if (!receive_channel.isConnected()) {
	            System.out.println("F received from="+receive_socket.getHostName()+":"+receive_socket.getPort());
	            // Connects the listener to the first sender, so its later writes go back to that
	            // sender.
	            receive_channel.connect(receive_socket);
	            Thread.sleep(100);
	        }
	        // flip limits the write to the bytes just received; clear readies the buffer for the
	        // next read. A receive that got nothing (null) forwards nothing.
	        if (receive_socket != null) {
	        packet.flip();
	        forward_channel.write(packet);
	        packet.clear();
	        idle = false;
	        // timer at 0 or below counts idle milliseconds downward toward the keep-alive; above 0
	        // it counts upward toward the timeout. A client datagram turns 0 or a negative count
	        // into 1.
	        if (timer < 1) {
	            timer = 1;
	        }
	        }
	        rlen = forward_channel.read(packet);
	        if (rlen > 0) {
	        	System.out.println("R "+this.forward_socket_address.getHostName()+":"+this.forward_socket_address.getPort()+" len:"+rlen);
	            packet.flip();
	            // A reply whose first byte is 0 is not relayed to the client.
	            if (packet.get(0) != 0) {
	                receive_channel.write(packet);
	            }
	            packet.clear();
	            idle = false;
	            if (timer > 0) {
	                // A reply from the forward target restarts the downward count from 0.
	                timer = 0;
	            }
	        }
	
	        if (idle) {
	            Thread.sleep(100);
	            // Starting at 0, 151 idle passes give -15100, which is below -15000 and triggers
	            // the keep-alive.
	            timer += (timer > 0) ? 100 : -100;
	            // idle for 15 seconds on client
	            if (timer < -15000) {
	                // Send a single zero byte to client as keep-alive
	                packet.put((byte) 0).limit(1);
	                for (int i = 0; i < 3; i++) {
	                    // Each write advances the position to the limit, so it is reset to send
	                    // the same byte three times.
	                    packet.position(0); 
	                    receive_channel.write(packet);
	                }
	                packet.clear();
	                // Starts the upward count; from 1, 200 idle passes give 20001, over 20000,
	                // unless a reply resets it to 0.
	                timer = 1; // 送信済みフラグ
	            }
	            // Idle for 20 seconds after sending keep-alive
	            if (timer > 20000) {
	                // Ends the relay; the exception is caught below, logged, and the forward
	                // channel closed.
	                throw new IllegalStateException("Timed out");
	            }
	        }
	    }
    }catch(Exception e){
		Klog.out(1, "システム異常です。 " + e.getMessage());
		Klog.out(0, e);
    }finally{
        try { forward_channel.close(); } catch (Exception e) {}
    }
    if(this.selector != null){
        try { this.selector.close(); } catch (Exception e1) {} 	
    }
    
	
	}
	/**
	 * Sets logging to the info level, reads address, port, forward_address and forward_port from
	 * the start arguments, each with a default, and starts the forwarder.
	 */
	public static void main(String argv[])throws Exception{
		Klog.setEncode(false);
		DefaultKlogAction log_action = new DefaultKlogAction();
		log_action.setLogLevel("info","." ,"log", true);
		Klog.setAction(log_action);
		NioForwarder server = new NioForwarder(); 
		
		KConfig config = new KConfig();
		config.setStartArgs(argv);
		String listener_address = config.getParameter("address", "192.168.141.134");
		int listener_port = config.getParameterInt("port", 1701);
		String forward_address = config.getParameter("forward_address", "203.0.113.10");
		int forward_port = config.getParameterInt("forward_port", 1701);
		server.start(listener_address,listener_port,forward_address,forward_port);
	}
	/**
	 * UDPパケットサイズを設定する。
	 * デフォルト=1400
	 * @param packet_size UDPパケットのサイズ(byte)
	 */
	public void setPacket_size(int packet_size) {
		// The buffer is allocated on each entry to forward, so a new size applies from the next
		// relay.
		this.packet_size = packet_size;
	}
	/**
	 * UDPパケットのサイズを得る。
	 * @return UDPパケットのサイズ(byte)
	 */
	public int getPacket_size() {
		return packet_size;
	}
}
