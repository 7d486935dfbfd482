package com.zalnobex.kserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnobex.TestFiles;
import com.zalnobex.kserver.tcp.SocketServerThread;
import com.zalnobex.kserver.udp.DatagramSocketConnection;
import com.zalnobex.kserver.udp.DatagramSocketServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The rules the server programs rest on.
 */
public class ServerThreadsTest {

	@Test
	public void datagramServerAnswersEveryPacketWithTheGivenHandler() throws Exception {
		// The handler keeps its count across calls, so replies of "n1", "n2" and "n3" show that
		// one handler instance answered every packet, in order.
		DatagramSocketConnection handler = new DatagramSocketConnection() {
			private int count = 0;

			@Override
			public byte[] execute(DatagramPacket p) throws Exception {
				count++;
				// Only the first getLength() bytes of the buffer were received, so only those are
				// read; for the third "n" this builds "n3".
				return (new String(p.getData(), 0, p.getLength()) + count).getBytes();
			}
		};
		int port = TestFiles.freePort();
		DatagramSocketServer server = new DatagramSocketServer();
		server.init(handler, "test", port, "127.0.0.1");
		// The test never stops this server, so it runs as a daemon and does not keep the JVM
		// alive.
		server.setDaemon(true);
		server.start();
		try (DatagramSocket socket = new DatagramSocket()) {
			// A lost reply then fails the test after 5 seconds instead of blocking it.
			socket.setSoTimeout(5000);
			for (int i = 1; i <= 3; i++) {
				socket.send(new DatagramPacket("n".getBytes(), 1, InetAddress.getByName("127.0.0.1"), port));
				DatagramPacket reply = new DatagramPacket(new byte[100], 100);
				socket.receive(reply);
				assertEquals("n" + i, new String(reply.getData(), 0, reply.getLength()));
			}
		}
	}

	@Test
	public void socketServerClosesWhatItCannotHandleAndTermEndsIt() throws Exception {
		int port = TestFiles.freePort();
		SocketServerThread server = new SocketServerThread();
		// java.lang.String is given as the connection class. The loop below expects each accepted
		// socket to be closed with no data, since read returns -1. It does this twice, so the
		// server must keep accepting after a connection it could not serve.
		server.init("java.lang.String", "test", port, "127.0.0.1");
		server.start();
		for (int i = 0; i < 2; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.setSoTimeout(5000);
				assertEquals(-1, socket.getInputStream().read());
			}
		}
		// Joining for up to 5 seconds gives the accept loop time to end before isAlive is checked.
		server.term();
		server.join(5000);
		assertFalse(server.isAlive());
	}
}
