package com.zalnobex.kscvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnobex.TestFiles;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * KscVpn end to end: server and client as child JVMs in two network namespaces joined by a veth
 * pair. Needs root, ip, /sbin/ifconfig and /dev/net/tun.
 */
public class KscVpnTunnelTest {

	private static final String KSCVPN = "com.zalnobex.kscvpn.KscVpn";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * pid modulo 100000 keeps interface names such as kva12345 well within the kernel's
	 * 15-character limit.
	 */
	private String id = "" + ProcessHandle.current().pid() % 100000;
	private String ns_server = "kvs" + id;
	private String ns_client = "kvc" + id;
	private File dir;

	@Before
	public void namespaces() throws Exception {
		// Assume skips the test, rather than failing it, when run as a normal user or on a machine
		// without the tun device.
		Assume.assumeTrue("root, /dev/net/tun and /sbin/ifconfig", "root".equals(System.getProperty("user.name"))
				&& new File("/dev/net/tun").exists() && new File("/sbin/ifconfig").exists());
		dir = tmp.getRoot();
		String script = String.join(";", "ip netns add " + ns_server, "ip netns add " + ns_client,
				"ip link add kva" + id + " type veth peer name kvb" + id,
				"ip link set kva" + id + " netns " + ns_server, "ip link set kvb" + id + " netns " + ns_client,
				"ip -n " + ns_server + " addr add 10.99.0.1/24 dev kva" + id, "ip -n " + ns_client + " addr add 10.99.0.2/24 dev kvb" + id,
				"ip -n " + ns_server + " link set kva" + id + " up", "ip -n " + ns_client + " link set kvb" + id + " up",
				"ip -n " + ns_server + " link set lo up", "ip -n " + ns_client + " link set lo up");
		// Because the commands are joined with ';', each one runs even if an earlier one fails.
		TestFiles.run("sh", "-c", script);
	}

	@After
	public void cleanup() throws Exception {
		TestFiles.stopChildren();
		TestFiles.run("ip", "netns", "del", ns_server);
		TestFiles.run("ip", "netns", "del", ns_client);
	}

	private Process start(String netns, String name, String main_class, String... args) throws Exception {
		return TestFiles.java(dir, new File(dir, name + ".out"), netns, main_class, args);
	}

	private String console(String command) throws Exception {
		// Opens bash's /dev/tcp connection to console port 5301 inside the server namespace, sends
		// the command followed by "exit", and returns all the console writes back until it closes.
		// The command is passed as $1, so the script's shell does not parse its text.
		return TestFiles.run("ip", "netns", "exec", ns_server, "bash", "-c",
				"exec 3<>/dev/tcp/127.0.0.1/5301; printf '%s\\nexit\\n' \"$1\" >&3; cat <&3", "-", command);
	}

	/**
	 * The log files in dir/home: "s" the server's, "c" the client's.
	 */
	private String log(String home) throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] logs = new File(dir, home).listFiles();
		// listFiles gives null while the home directory doesn't exist yet, which reads as an empty
		// log.
		for (int i = 0; logs != null && i < logs.length; i++) {
			sb.append(TestFiles.read(logs[i]));
		}
		return sb.toString();
	}

	@Test
	public void datagramCrossesTheTunnelAndTheConsoleAnswers() throws Exception {
		TestFiles.keystores(dir);
		TestFiles.write(dir, "auth.txt", "user01=pass01\n");
		TestFiles.write(dir, "server.conf", "network=172.31.0.0/24\nlisten=0.0.0.0 8443\npkcs12=" + dir + "/server.p12\nauth=" + dir + "/auth.txt\necho_timenout=45\n");
		TestFiles.write(dir, "client.conf", "remote=10.99.0.1 8443\nauth=user01 pass01\npkcs12=" + dir + "/client.p12\nretry_interval=600\n");
		Process server = start(ns_server, "server", KSCVPN, "--server", "--config", dir + "/server.conf", "--home", dir + "/s");
		// the client tries again only after retry_interval
		assertTrue(TestFiles.waitFor(() -> log("s").contains("kscpvn listen("), 20));
		Process client = start(ns_client, "client", KSCVPN, "--config", dir + "/client.conf", "--home", dir + "/c");
		// 40 seconds allows for connect, authentication and interface setup; the expected text is
		// how ip addr shows a point-to-point peer.
		assertTrue("client tunnel", TestFiles.waitFor(() -> TestFiles.run("ip", "-n", ns_client, "addr").contains("172.31.0.2 peer 172.31.0.1"), 40));
		// the client takes the server's echo timeout
		assertTrue(TestFiles.waitFor(() -> log("c").contains("echo_timenout:45"), 10));

		start(ns_server, "udpserver", "com.zalnobex.kserver.test.UdpServer");
		assertTrue(TestFiles.waitFor(() -> TestFiles.read(new File(dir, "udpserver.out")).contains("Start("), 20));
		File out = new File(dir, "udpclient.out");
		TestFiles.java(dir, out, ns_client, "com.zalnobex.kserver.test.UdpClient", "--address", "172.31.0.1", "--port", "1701",
				"--data", "through-the-tunnel", "--logpath", dir.getPath()).waitFor(40, TimeUnit.SECONDS);
		assertTrue(TestFiles.read(out), TestFiles.read(out).contains("UdpClient receive:through-the-tunnel"));

		String status = console("status");
		assertTrue(status, status.contains("device=ktun0001") && status.contains("remote=172.31.0.2"));
		assertEquals("device(nosuch) does not exist.", console("kill nosuch").trim());
		// Killing ktun0001 from the console must also remove the client's interface, which the
		// next wait checks.
		assertEquals("device(ktun0001) was killed.", console("kill ktun0001").trim());
		assertTrue(TestFiles.waitFor(() -> !TestFiles.run("ip", "-n", ns_client, "link").contains("ktun0001"), 20));

		// a client with a wrong password gets no tunnel
		client.destroyForcibly().waitFor();
		start(ns_client, "client2", KSCVPN, "--config", dir + "/client.conf", "--auth", "user01 wrong", "--home", dir + "/c2");
		assertTrue(TestFiles.waitFor(() -> log("s").contains("認証エラー[4] user:user01"), 40));
		// The fixed pause gives the rejected client time to bring up a tunnel before the interface
		// list is checked.
		Thread.sleep(3000);
		assertFalse(TestFiles.run("ip", "-n", ns_client, "link").contains("ktun"));

		console("stop");
		// The console's stop command must end the server process within 20 seconds.
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
	}
}
