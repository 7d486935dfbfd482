/*
 * Connection handler that prints each chunk read from the client, up to 4096 bytes, with its size
 * to standard output. It stops when the client closes the stream, then closes the socket. Read
 * errors are printed and not rethrown.
 */
package com.zalnobex.kserver.test;

import com.zalnobex.kserver.tcp.SocketConnectionThread;

import java.io.InputStream;

public class TcpConn extends SocketConnectionThread {

	@Override
	public void execute() throws Exception {
		try {
			InputStream is = this.socket.getInputStream();
			byte[] buf = new byte[4096];
			int len = -1;
			System.out.println("TcpConn TcpConn start.");
			while((len = is.read(buf)) != -1) {
				System.out.println(String.format("TcpConn size(%d)", len));
				System.out.write(buf,0,len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.socket.close();
			System.out.println("TcpConn TcpConn end.");
		}

	}
	
}
