package com.zalnobex.kserver;

import static org.junit.Assert.assertTrue;

import com.zalnobex.TestFiles;

import java.io.File;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TestReceiverAction prints what TestClient sends, both in a network namespace of their own (lo,
 * 224.0.0.0/4 routed on it), so no group is joined outside it. Needs root and ip.
 */
public class MulticastProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String netns = "kvm" + ProcessHandle.current().pid() % 100000;

	@After
	public void cleanup() throws Exception {
		TestFiles.stopChildren();
		TestFiles.run("ip", "netns", "del", netns);
	}

	@Test
	public void receiverPrintsWhatClientSends() throws Exception {
		Assume.assumeTrue("root", "root".equals(System.getProperty("user.name")));
		TestFiles.run("sh", "-c", "ip netns add " + netns + "; ip -n " + netns + " link set lo up; ip -n " + netns + " route add 224.0.0.0/4 dev lo");
		File out = new File(tmp.getRoot(), "receiver.out");
		TestFiles.java(tmp.getRoot(), out, netns, "com.zalnobex.kserver.multicast.test.TestReceiverAction", "--interface_address", "127.0.0.1");
		assertTrue(TestFiles.read(out), TestFiles.waitFor(() -> TestFiles.read(out).contains("MULTICAST SERVER"), 20));
		Process client = TestFiles.java(tmp.getRoot(), new File(tmp.getRoot(), "client.out"), netns, "com.zalnobex.kserver.multicast.test.TestClient", "--interface_address", "127.0.0.1");
		assertTrue(TestFiles.read(out), TestFiles.waitFor(() -> TestFiles.read(out).contains("client=[127.0.0.1], request=[DATA\tcccccccc\tddddddddd]"), 20));
		// the client keeps no socket open between its sends
		String owner = "pid=" + client.pid() + ",";
		assertTrue(owner, TestFiles.waitFor(() -> !TestFiles.run("ip", "netns", "exec", netns, "ss", "-uapn").contains(owner), 5));
	}
}
