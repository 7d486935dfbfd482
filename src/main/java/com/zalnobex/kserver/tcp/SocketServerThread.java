/*
 * Runs a TCP server thread that accepts connections and gives each socket to a new handler thread.
 * init must run before start: it binds the ServerSocket, either to listening_address or, if that
 * is null, to all interfaces. run loops on accept and calls action, which creates the named
 * SocketConnectionThread subclass by reflection, passes it the socket and starts it. term, called
 * from another thread, clears loop, closes and nulls the server socket and interrupts this thread,
 * so a blocked accept fails and the loop ends.
 */
package com.zalnobex.kserver.tcp;

import com.fenvavio.lib.log.Klog;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * ショートコネクションクラス
 *
 * クライアントからソケットコネクションを受け付け
 * ソケットを処理するクラスへスローする。
 * 
 * 
 */
public class SocketServerThread
extends Thread {

	private String connection_thread_classname;
	private ServerSocket server_socket;
	private String server_name;
	private boolean loop;

	/**
	 * set listening server
	 *
	 * @param port
	 * @throws Exception
	 */
	public void init(
		String connection_thread_classname,
		String server_name,
		int port,
		String listening_address
	)
	throws Exception {
		this.connection_thread_classname = connection_thread_classname;
		this.server_name = server_name;

		if(listening_address!=null) {
			InetAddress ia = InetAddress.getByName(listening_address);
			// A backlog of -1 (zero or less) tells ServerSocket to use its default queue length.
			server_socket = new ServerSocket(port,-1,ia);
		}
		else {
			server_socket = new ServerSocket(port);
		}
	}

	public void run() {
		try {
			Klog.out(2,"SERVER [" + server_name + "] START["
				   + server_socket.getInetAddress() + ":" + server_socket.getLocalPort() + "]");
			
			loop = true;
			while(loop) {
				Socket socket = null;
				try {
					socket = server_socket.accept();
					this.action(socket);
				} catch(InterruptedException e) {
					loop = false;
				} catch (Exception e) {
					// Any failure from accept or action is logged here, and the accepted socket,
					// if any, is closed. This includes the exception accept throws once term has
					// closed the server socket. The while condition is then rechecked, and term
					// has already set loop to false.
					Klog.out(1,"SSL server session failed. " + e.getMessage());
					if(socket!=null) {
						try {
							socket.close();
						} catch (Exception e2) {};
					}
				}
			}
			// term has already closed the socket and set it to null.
			if(server_socket != null) {
				server_socket.close();
			}
			Klog.out(2,"SERVER [" + server_name + "] : END ");
		}
		catch(BindException be) {
			Klog.out(1,be.getMessage());
			Klog.out(3,be);
		}
		catch(SocketException se) {
			Klog.out(2,"SERVER [" + server_name + "] : Terminate ");
		}
		catch(Exception e) {
			Klog.out(1,e.getMessage());
			Klog.out(3,e);
		}
		finally {
			Klog.out(3,"SERVER [" + server_name + "] : Finally ");
			close();
		}
	}

	/**
	 * コネクション処理スレッドの初期化
	 * @param socket
	 * @throws Exception
	 */
	public void action(Socket socket)
	throws Exception {
		// Class.forName with newInstance needs a no-argument constructor. A class that does not
		// extend SocketConnectionThread fails the cast, and run's loop logs that and closes the
		// socket.
		SocketConnectionThread conn = (SocketConnectionThread)Class.forName(connection_thread_classname).newInstance();
		conn.init(socket);
		conn.start();
	}

	/**
	 * ソケットサーバー終了
	 * @throws Exception
	 */
	public void term()
	throws Exception {
		loop = false;
		if(server_socket!=null) {
			try { server_socket.close(); } catch(Exception e) {};
			server_socket = null;
		}
		synchronized(this) {
			try {
				this.interrupt();
			}
			catch(Exception e) {
				Klog.out(1,e.getMessage());
				Klog.out(3,e);
			}
		}
	}

	/**
	 * Called from run's finally. After term, server_socket is null, so this does nothing.
	 */
	private void close() {
		try {
			if(server_socket != null) {
				server_socket.close();
			}
		}		
		catch(Exception e) {
			Klog.out(1,e.getMessage());
			Klog.out(3,e);
		}
	}
}
