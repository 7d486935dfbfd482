/*
 * Connection handler that decodes each chunk read from the client as UTF-8 and prints it. It
 * answers every chunk with the same block of key=value lines, preceded by a 5-byte length header.
 * A chunk equal to "close", in any case, ends the session, and finally always closes the socket.
 */
package com.zalnobex.kserver.test;

import com.zalnobex.kserver.tcp.SocketConnectionThread;

import java.io.InputStream;
import java.io.OutputStream;

public class TcpIOSConn extends SocketConnectionThread {

	@Override
	public void execute() throws Exception {
		try {
			InputStream is = this.socket.getInputStream();
			OutputStream os = this.socket.getOutputStream();
			int len = -1;
			System.out.println("TcpIOSConn start.");
			byte[] buf = new byte[2048];
			
			while((len = is.read(buf)) != -1) {
				System.out.println(String.format("TcpIOSConn size(%d)", len));
				String str = new String(buf, 0, len, "utf8");
				System.out.println(String.format("TcpIOSConn data:%s len:%s", str, str.length()));

				// The check is made per read, so "close" split across two reads or followed by a
				// newline does not end the session.
				if(str.equalsIgnoreCase("close")) {
					return;
				}
				String res = "";
				res += "address=10.0.0.2/24{LF}\n";
				res += "mtu=1400{LF}\n";
				res += "echo_interval=10{LF}\n";
				res += "echo_timenout=60{LF}\n";
				res += "dns=10.1.1.1,10.1.1.2{LF}\n";
				res += "domain=corp.example{LF}\n";
				res += "route=0.0.0.0/0{LF}\n";				
				byte[] wb = res.getBytes();
				byte[] wh = genHeader(wb.length);
				os.write(wh);
				os.write(wb);
				os.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.socket.close();
			System.out.println("TcpIOSConn end.");
		}

	}

	
	/**
	 * ヘッダを作る
	 */
	private byte[] genHeader(byte type, int size) {
		// Layout: the type byte, a zero byte, then the low 16 bits of size, high byte first. Any
		// bits of size above 65535 are dropped.
		byte[] h = new byte[4];

		h[0] = type;
		h[1] = 0;
		h[2] = (byte)(size >> 8 );
		h[3] = (byte)size;

        return h;
	}
	
	
	/**
	 * Little-endian length, lowest byte first: a size of 300 (0x12C) gives 2C 01 00 00 00. h[4] is
	 * the int widened to long and shifted by 32, so it is 0x00 for any non-negative size.
	 */
	private byte[] genHeader(int size) {
		byte[] h = new byte[5];

        h[4] = (byte)((long)size >> 32);
        h[3] = (byte)(size >> 24);
        h[2] = (byte)(size >> 16);
        h[1] = (byte)(size >> 8);
        h[0] = (byte)(size);

        return h;
	}
}
