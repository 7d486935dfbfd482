package com.zalnobex.kserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnobex.TestFiles;
import com.zalnobex.kserver.test.UdpClient;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UdpServer (its fixed port 1701) as the echo server; UdpClient's main sends to it directly and
 * through UdpProxy, UdpForward and NioForwarder, each a child JVM on 127.0.0.1.
 */
public class UdpProgramsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void echoServer() throws Exception {
		start("udpserver", "com.zalnobex.kserver.test.UdpServer");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestFiles.stopChildren();
	}

	private static void start(String name, String main_class, String... args) throws Exception {
		File out = new File(tmp.getRoot(), name + ".out");
		TestFiles.java(tmp.getRoot(), out, null, main_class, args);
		assertTrue(name, TestFiles.waitFor(() -> TestFiles.read(out).contains("start") || TestFiles.read(out).contains("Start("), 20));
	}

	/**
	 * UdpClient's main sends data to port and logs what comes back into its log file: the reply,
	 * whole and alone on its line.
	 */
	private void assertEchoed(int port, String data) throws Exception {
		File logpath = tmp.newFolder();
		UdpClient.main(new String[] { "--port", "" + port, "--data", data, "--logpath", logpath.getPath() });
		String log = TestFiles.read(logpath.listFiles()[0]);
		assertTrue(log, log.contains("UdpClient receive:" + data + "\n"));
		assertFalse(log, log.contains("\0"));
	}

	@Test
	public void udpClientToUdpServerLongThenShort() throws Exception {
		assertEchoed(1701, "a longer first datagram here");
		assertEchoed(1701, "short");
	}

	/**
	 * Starts a relay on a free port of 127.0.0.1 forwarding to forward_port there, and returns
	 * its port.
	 */
	private static int startRelay(String name, String main_class, int forward_port, String... more_args) throws Exception {
		int port = TestFiles.freePort();
		List<String> args = new ArrayList<String>(Arrays.asList("--address", "127.0.0.1", "--port", "" + port,
				"--forward_address", "127.0.0.1", "--forward_port", "" + forward_port));
		args.addAll(Arrays.asList(more_args));
		start(name, main_class, args.toArray(new String[0]));
		return port;
	}

	/**
	 * A relay forwarding to UdpServer passes the echo through.
	 */
	private void assertRelayed(String name, String main_class, String... more_args) throws Exception {
		assertEchoed(startRelay(name, main_class, 1701, more_args), "through-" + name);
	}

	@Test
	public void udpProxy() throws Exception {
		assertRelayed("udpproxy", "com.zalnobex.kserver.udp.UdpProxy", "--log_path", tmp.getRoot().getPath(), "--log_console");
	}

	/**
	 * Two datagrams the target refuses (nothing listens: port unreachable), then the target
	 * listens and echoes: the third comes back through UdpProxy.
	 */
	@Test
	public void udpProxyRelaysAgainAfterTheTargetRefused() throws Exception {
		int target_port = TestFiles.freePort();
		int port = startRelay("udpproxy-refused", "com.zalnobex.kserver.udp.UdpProxy", target_port, "--log_path", tmp.getRoot().getPath(), "--log_console");
		DatagramSocket client = new DatagramSocket();
		InetSocketAddress proxy = new InetSocketAddress("127.0.0.1", port);
		for (int i = 0; i < 2; i++) {
			client.send(new DatagramPacket(new byte[] { 'x' }, 1, proxy));
			Thread.sleep(500);
		}
		DatagramSocket target = new DatagramSocket(target_port, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[100], 100);
				target.receive(p);
				target.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
			} catch (Exception ignore) {
			}
		}).start();
		client.send(new DatagramPacket("again".getBytes(), 5, proxy));
		client.setSoTimeout(5000);
		DatagramPacket reply = new DatagramPacket(new byte[100], 100);
		client.receive(reply);
		assertEquals("again", new String(reply.getData(), 0, reply.getLength()));
		client.close();
		target.close();
	}

	@Test
	public void udpForward() throws Exception {
		assertRelayed("udpforward", "com.zalnobex.kserver.test.UdpForward");
	}

	/**
	 * The target answers the first datagram only after UdpForward's 30-second wait; the next
	 * datagram gets the target's answer to it, not that late one.
	 */
	@Test
	public void udpForwardDropsALateReply() throws Exception {
		DatagramSocket target = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		target.setSoTimeout(5000);
		int port = startRelay("udpforward-late", "com.zalnobex.kserver.test.UdpForward", target.getLocalPort());
		InetSocketAddress forward = new InetSocketAddress("127.0.0.1", port);
		DatagramSocket client = new DatagramSocket();
		client.setSoTimeout(5000);
		client.send(new DatagramPacket("first".getBytes(), 5, forward));
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		target.receive(p);
		Thread.sleep(32000);
		target.send(new DatagramPacket("late".getBytes(), 4, p.getSocketAddress()));
		Thread.sleep(500);
		client.send(new DatagramPacket("second".getBytes(), 6, forward));
		target.receive(p);
		target.send(new DatagramPacket("for-second".getBytes(), 10, p.getSocketAddress()));
		client.receive(p);
		assertEquals("for-second", new String(p.getData(), 0, p.getLength()));
		client.close();
		target.close();
	}

	@Test
	public void nioForwarder() throws Exception {
		assertRelayed("nioforwarder", "com.zalnobex.kserver.nio.NioForwarder");
	}
}
