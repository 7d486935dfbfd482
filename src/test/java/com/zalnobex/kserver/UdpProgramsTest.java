package com.zalnobex.kserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnobex.TestFiles;
import com.zalnobex.kserver.test.UdpClient;

import java.io.File;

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

	@Test
	public void udpProxy() throws Exception {
		int port = TestFiles.freePort();
		start("udpproxy", "com.zalnobex.kserver.udp.UdpProxy", "--address", "127.0.0.1", "--port", "" + port,
				"--forward_address", "127.0.0.1", "--forward_port", "1701", "--log_path", tmp.getRoot().getPath(), "--log_console");
		assertEchoed(port, "through-udpproxy");
	}

	@Test
	public void udpForward() throws Exception {
		int port = TestFiles.freePort();
		start("udpforward", "com.zalnobex.kserver.test.UdpForward", "--address", "127.0.0.1", "--port", "" + port,
				"--forward_address", "127.0.0.1", "--forward_port", "1701");
		assertEchoed(port, "through-udpforward");
	}

	@Test
	public void nioForwarder() throws Exception {
		int port = TestFiles.freePort();
		start("nioforwarder", "com.zalnobex.kserver.nio.NioForwarder", "--address", "127.0.0.1", "--port", "" + port,
				"--forward_address", "127.0.0.1", "--forward_port", "1701");
		assertEchoed(port, "through-nioforwarder");
	}
}
