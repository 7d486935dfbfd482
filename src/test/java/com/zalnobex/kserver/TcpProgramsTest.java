package com.zalnobex.kserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnobex.TestFiles;
import com.zalnobex.kserver.ssl.SSLAuthManager;
import com.fenvavio.ks.Cert;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TcpServerTest and SSLServerTest (TcpIOSConn), TestTcpServer and TestSslServer (TestConn), each
 * started as a child JVM and spoken to on 127.0.0.1.
 */
public class TcpProgramsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void keystores() throws Exception {
		TestFiles.keystores(tmp.getRoot());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestFiles.stopChildren();
	}

	private static void start(String main_class, int port, String... args) throws Exception {
		File out = new File(tmp.getRoot(), main_class + ".out");
		TestFiles.java(tmp.getRoot(), out, null, main_class, args);
		assertTrue(TestFiles.read(out), TestFiles.waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 20));
	}

	/**
	 * Starts main_class with --port set to a free port, and returns that port.
	 */
	private static int startOnFreePort(String main_class) throws Exception {
		int port = TestFiles.freePort();
		start(main_class, port, "--port", "" + port);
		return port;
	}

	private static Socket ssl(int port) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new SSLAuthManager(new Cert().read(tmp.getRoot() + "/client.p12", "")) }, null);
		return context.getSocketFactory().createSocket("127.0.0.1", port);
	}

	/**
	 * Sends "hello" to a TcpIOSConn and returns the body of its answer, read by the 5-byte length
	 * header (least significant byte first) in front of it.
	 */
	static String hello(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		socket.getOutputStream().write("hello".getBytes());
		byte[] h = new byte[5];
		in.readFully(h);
		long size = 0;
		for (int i = 4; i >= 0; i--) {
			size = (size << 8) + (h[i] & 0xff);
		}
		byte[] body = new byte[(int) size];
		in.readFully(body);
		return new String(body);
	}

	/**
	 * TcpIOSConn: the address/mtu/... body for a message; "close" ends the connection.
	 */
	private void assertTcpIOSConn(Socket socket) throws Exception {
		assertTrue(hello(socket).startsWith("address=10.0.0.2/24{LF}\nmtu=1400{LF}\n"));
		socket.getOutputStream().write("close".getBytes());
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
	}

	/**
	 * TestConn: an echo frame (type 4) gets a type 5 reply, a data frame (type 16) comes back.
	 */
	private void assertTestConn(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		socket.getOutputStream().write(new byte[] { 4, 0, 0, 0 });
		byte[] h = new byte[4];
		in.readFully(h);
		assertArrayEquals(new byte[] { 5, 0, 0, 0 }, h);
		byte[] data = { 16, 0, 0, 3, 'a', 'b', 'c' };
		socket.getOutputStream().write(data);
		byte[] back = new byte[7];
		in.readFully(back);
		assertArrayEquals(data, back);
		socket.close();
	}

	@Test
	public void tcpServerTest() throws Exception {
		assertTcpIOSConn(new Socket("127.0.0.1", startOnFreePort("com.zalnobex.kserver.test.TcpServerTest")));
	}

	@Test
	public void sslServerTest() throws Exception {
		assertTcpIOSConn(ssl(startOnFreePort("com.zalnobex.kserver.test.SSLServerTest")));
	}

	@Test
	public void testTcpServer() throws Exception {
		assertTestConn(new Socket("127.0.0.1", startOnFreePort("com.zalnobex.kscvpn.test.TestTcpServer")));
	}

	/**
	 * TestSslServer reads /test/kscvpn/server.p12 and listens on 8443; the test writes that file
	 * where none is, and removes what it made.
	 */
	@Test
	public void testSslServer() throws Exception {
		File p12 = new File("/test/kscvpn/server.p12");
		Assume.assumeTrue("/test/kscvpn/server.p12 is free to write", !p12.exists() && new File("/").canWrite());
		boolean made_test = !p12.getParentFile().getParentFile().exists();
		p12.getParentFile().mkdirs();
		Files.copy(new File(tmp.getRoot(), "server.p12").toPath(), p12.toPath());
		try {
			start("com.zalnobex.kscvpn.test.TestSslServer", 8443);
			assertTestConn(ssl(8443));
		} finally {
			p12.delete();
			p12.getParentFile().delete();
			if (made_test) {
				p12.getParentFile().getParentFile().delete();
			}
		}
	}
}
