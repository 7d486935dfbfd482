package com.zalnobex.kserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnobex.TestFiles;
import com.zalnobex.kserver.test.UdpClient;

import java.io.File;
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
	 * A relay on a free port of 127.0.0.1 forwarding to UdpServer passes the echo through.
	 */
	private void assertRelayed(String name, String main_class, String... more_args) throws Exception {
		int port = TestFiles.freePort();
		List<String> args = new ArrayList<String>(Arrays.asList("--address", "127.0.0.1", "--port", "" + port,
				"--forward_address", "127.0.0.1", "--forward_port", "1701"));
		args.addAll(Arrays.asList(more_args));
		start(name, main_class, args.toArray(new String[0]));
		assertEchoed(port, "through-" + name);
	}

	@Test
	public void udpProxy() throws Exception {
		assertRelayed("udpproxy", "com.zalnobex.kserver.udp.UdpProxy", "--log_path", tmp.getRoot().getPath(), "--log_console");
	}

	@Test
	public void udpForward() throws Exception {
		assertRelayed("udpforward", "com.zalnobex.kserver.test.UdpForward");
	}

	@Test
	public void nioForwarder() throws Exception {
		assertRelayed("nioforwarder", "com.zalnobex.kserver.nio.NioForwarder");
	}
}
