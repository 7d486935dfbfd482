/*
 * Runs SSLSocketServerThread inside the test JVM with a certificate issued for localhost, and
 * drives it with the client classes. SSLClientConnection connects directly, through a small HTTP
 * CONNECT proxy thread, and with a read timeout. SSLSocketClient reports through its action hook,
 * and a connection thread reports through its handshake callback. keystores() must run first: it
 * builds localhost.p12 from the root keystore that TestFiles.keystores writes, and it starts the
 * shared TcpIOSConn server on ios_port, which stop() terminates. Tests that need another
 * connection class start their own server on a free port and terminate it themselves.
 */
package com.zalnobex.kserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnobex.TestFiles;
import com.zalnobex.kserver.ssl.SSLClientConnection;
import com.zalnobex.kserver.ssl.SSLSocketClient;
import com.zalnobex.kserver.ssl.SSLSocketConnectionThread;
import com.zalnobex.kserver.ssl.SSLSocketServerThread;
import com.fenvavio.ks.Cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSLClientConnection, SSLSocketClient and SSLSocketConnectionThread against SSLSocketServerThread.
 */
public class SslClientsTest {

	/**
	 * The class rule keeps the keystore files for every test in the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in keystores() and only read afterwards; server_ks holds the localhost certificate,
	 * and client_ks initialises both SSLClientConnection and SSLSocketClient.
	 */
	private static KeyStore server_ks;
	private static KeyStore client_ks;
	private static SSLSocketServerThread ios_server;
	private static int ios_port;

	@BeforeClass
	public static void keystores() throws Exception {
		TestFiles.keystores(tmp.getRoot());
		// the server's certificate names localhost, the host SSLClientConnection checks
		Cert cert = new Cert();
		Date now = new Date();
		// Makes a server certificate from root.p12 with a validity window computed from now and
		// localhost as its name, and writes it as localhost.p12; every keystore here is read with
		// an empty password.
		cert.write(cert.subCert(false, "server", "1", "4", cert.getNotBeforTime(now), cert.getNotAfterTime(now), "KscVpnRoot",
				cert.read(tmp.getRoot() + "/root.p12", ""), "localhost"), tmp.getRoot() + "/localhost.p12");
		server_ks = cert.read(tmp.getRoot() + "/localhost.p12", "");
		client_ks = new Cert().read(tmp.getRoot() + "/client.p12", "");
		ios_port = TestFiles.freePort();
		ios_server = server("com.zalnobex.kserver.test.TcpIOSConn", ios_port);
	}

	@AfterClass
	public static void stop() throws Exception {
		ios_server.term();
	}

	private static SSLSocketServerThread server(String connection_class, int port) throws Exception {
		SSLSocketServerThread server = new SSLSocketServerThread();
		server.init(connection_class, "test", port, "127.0.0.1", server_ks);
		server.start();
		return server;
	}

	/**
	 * Each call builds a fresh connection, so setProxy or setSo_timeout in one test does not carry
	 * over into another.
	 */
	private static SSLClientConnection connection() throws Exception {
		SSLClientConnection c = new SSLClientConnection();
		c.init(client_ks);
		return c;
	}

	/**
	 * Does one hello round trip, reading the length-prefixed answer, then closes the socket before
	 * returning the body.
	 */
	private static String exchange(Socket socket) throws Exception {
		String body = TcpProgramsTest.hello(socket);
		socket.close();
		return body;
	}

	@Test
	public void directConnectionChecksTheHostName() throws Exception {
		assertTrue(exchange(connection().connect("localhost", ios_port)).contains("address=10.0.0.2/24"));
		// The same server reached by IP must fail the handshake, because the certificate names
		// only localhost.
		try {
			connection().connect("127.0.0.1", ios_port).close();
			fail("a certificate for localhost was taken for 127.0.0.1");
		} catch (SSLHandshakeException expected) {
		}
	}

	/**
	 * A proxy on a free port that reads the CONNECT request into request, answers with reply (its
	 * parts written apart) and then relays to the server.
	 */
	private static ServerSocket proxy(StringBuilder request, String... reply) throws Exception {
		// Port 0 lets the system choose a free port; callers read it back with getLocalPort.
		ServerSocket proxy = new ServerSocket(0);
		Thread t = new Thread(() -> {
			// Accepts a single client and opens a plain TCP socket to the TLS server, so only
			// encrypted bytes pass through the proxy.
			try (Socket client = proxy.accept(); Socket server = new Socket("127.0.0.1", ios_port)) {
				InputStream in = client.getInputStream();
				// Reads one byte at a time until the blank line that ends the headers, so no byte
				// of the TLS handshake that follows is taken as part of the request.
				while (!request.toString().endsWith("\r\n\r\n")) {
					request.append((char) in.read());
				}
				for (String part : reply) {
					client.getOutputStream().write(part.getBytes());
					// The pause puts the status line and the rest of the reply into separate
					// reads, so the client must collect a reply that arrives in pieces.
					Thread.sleep(200);
				}
				// One thread per direction; join holds both sockets open until both directions
				// end, because try-with-resources closes them on exit.
				Thread back = new Thread(() -> copy(server, client));
				back.start();
				copy(client, server);
				back.join();
			} catch (Exception ignore) {
			}
		});
		t.start();
		return proxy;
	}

	@Test
	public void throughAnHttpConnectProxy() throws Exception {
		StringBuilder request = new StringBuilder();
		ServerSocket proxy = proxy(request, "HTTP/1.1 200 Connection established\r\n", "Proxy-agent: test\r\n\r\n");
		SSLClientConnection c = connection();
		c.setProxy("127.0.0.1", proxy.getLocalPort());
		assertTrue(exchange(c.connect("localhost", ios_port)).contains("address=10.0.0.2/24"));
		// (?s) lets the final .* run across line breaks over the headers; the host part accepts
		// either a name such as localhost or a dotted address.
		assertTrue(request.toString(), request.toString().matches("CONNECT [a-z0-9.]+:" + ios_port + " HTTP/1.1\r\n(?s).*"));
		proxy.close();
	}

	@Test
	public void aRefusedConnectIsReported() throws Exception {
		// The refusal is one part, and the client must put its status line into the IOException
		// message.
		ServerSocket proxy = proxy(new StringBuilder(), "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n");
		SSLClientConnection c = connection();
		c.setProxy("127.0.0.1", proxy.getLocalPort());
		try {
			c.connect("localhost", ios_port).close();
			fail("connected through a refusing proxy");
		} catch (IOException e) {
			assertTrue(e.toString(), e.getMessage().contains("403 Forbidden"));
		}
		proxy.close();
	}

	/**
	 * Copies until end of stream, then half-closes the target so the reader on the far side also
	 * sees end of stream. Errors are dropped because the other direction may already have closed
	 * both sockets.
	 */
	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (Exception ignore) {
		}
	}

	@Test
	public void readFromASilentServerTimesOut() throws Exception {
		int port = TestFiles.freePort();
		// TcpConn is expected to send nothing, so the read below can only end through the 500 ms
		// timeout set on the connection.
		SSLSocketServerThread silent = server("com.zalnobex.kserver.test.TcpConn", port);
		SSLClientConnection c = connection();
		c.setSo_timeout(500);
		SSLSocket socket = c.connect("localhost", port);
		try {
			socket.getInputStream().read();
			fail("no timeout");
		} catch (SocketTimeoutException expected) {
		} finally {
			// Runs on both outcomes, so the socket is closed and the server is stopped even when
			// the timeout does not happen.
			socket.close();
			silent.term();
		}
	}

	@Test
	public void socketClientReachesActionAndLogsARefusedConnect() throws Exception {
		String[] protocol = new String[1];
		// The negotiated protocol goes into a one-element array, because the anonymous class can
		// only capture effectively final locals.
		SSLSocketClient client = new SSLSocketClient() {
			@Override
			public void action(SSLSocket socket) {
				protocol[0] = socket.getSession().getProtocol();
			}
		};
		client.init(client_ks);
		client.execute(ios_port, "127.0.0.1");
		assertTrue(protocol[0], protocol[0].startsWith("TLS"));
		protocol[0] = null;
		// Nothing listens on a fresh free port, so execute must return without calling action, and
		// protocol stays null.
		client.execute(TestFiles.freePort(), "127.0.0.1");
		assertEquals(null, protocol[0]);
	}

	/**
	 * Static because the server creates HandshakeConn by class name; with a count of 1, only the
	 * first completed handshake in this JVM makes a difference.
	 */
	public static CountDownLatch handshake = new CountDownLatch(1);

	/**
	 * Public and static so the server can instantiate it from its class name.
	 */
	public static class HandshakeConn extends SSLSocketConnectionThread {
		@Override
		public void execute() throws Exception {
			// Blocks on one byte, so the connection stays open until the client writes.
			socket.getInputStream().read();
		}

		@Override
		public void handshakeCompleted(HandshakeCompletedEvent event) {
			handshake.countDown();
		}
	}

	@Test
	public void connectionThreadHearsHandshakeCompleted() throws Exception {
		int port = TestFiles.freePort();
		SSLSocketServerThread server = server(HandshakeConn.class.getName(), port);
		SSLSocket socket = connection().connect("localhost", port);
		OutputStream os = socket.getOutputStream();
		// An SSLSocket starts its handshake on first I/O, so this write and flush are what trigger
		// handshakeCompleted on the server side.
		os.write(1);
		os.flush();
		assertTrue(handshake.await(10, TimeUnit.SECONDS));
		socket.close();
		server.term();
	}
}
