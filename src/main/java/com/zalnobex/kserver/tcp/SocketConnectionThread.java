/*
 * Base class for a thread that serves one accepted TCP socket. The caller passes the socket to
 * init, which records and logs the peer address, and then starts the thread. run calls the
 * subclass's execute and logs any exception it throws. In every case it then closes the socket and
 * clears both fields, ignoring any error from the close.
 */
package com.zalnobex.kserver.tcp;

import com.fenvavio.lib.log.Klog;

import java.net.Socket;

/**
 * ソケット接続管理クラス
 *
 */
public abstract class SocketConnectionThread
extends Thread {

	protected Socket socket;
	protected String client_address;

	public SocketConnectionThread() {
	}
	public SocketConnectionThread(ThreadGroup group,String name) {
		super(group,name);
	}

	/**
	 * コネクションスレッド初期化<br>
	 *
	 * @param socket
	 */
	public void init(Socket socket) {
		this.socket = socket;
		client_address = socket.getInetAddress().getHostAddress();
		Klog.out(2,"connected [" + client_address + "]");
	}

	/**
	 * スレッド実行
	 */
	public void run() {
		try {
			this.execute();
		} 
		catch(Exception e) {
			Klog.out(0,e);
		} 
		finally {
			close();
		}
	}

	/**
	 * スレッド動作を記述<br>
	 * 
	 * @throws Exception
	 */
	abstract public void execute()
	throws Exception;

	/**
	 * ストリーム終了
	 * 
	 */
	private void close() {
		try {
			if(socket!=null) {
				Klog.out(3,"DISCONNECT [" + client_address + "]");
				socket.close();
			}
		}
		catch(Exception e) {}

		socket = null;
		client_address = null;
	}

}
