/*
 * Helpers for tests. They create keystores and text files in a directory, run commands and child
 * JVMs with their output captured to files, poll for a condition, and find a free port. Child JVMs
 * started by java are recorded in a static list shared by all tests, so stopChildren can kill
 * every one of them after a test.
 */
package com.zalnobex;

import com.fenvavio.ks.Cert;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: keystores made as examples/Keystores.java makes them, files, child processes, free ports.
 */
public class TestFiles {

	private static List<Process> children = new ArrayList<Process>();

	/**
	 * dir/root.p12, and signed by it dir/server.p12 and dir/client.p12 (empty passwords).
	 */
	public static void keystores(File dir) throws Exception {
		keystores(dir, "KscVpnRoot", "");
	}

	/**
	 * root_name is both the root's name and the issuer name the two sub stores are signed under.
	 * prefix goes before each file name, so "other-" gives other-root.p12 and so on.
	 */
	public static void keystores(File dir, String root_name, String prefix) throws Exception {
		Cert cert = new Cert();
		Date now = new Date();
		Date not_before = cert.getNotBeforTime(now);
		Date not_after = cert.getNotAfterTime(now);
		KeyStore root = cert.rootCert(root_name, "1", "1", not_before, not_after, null);
		cert.write(root, new File(dir, prefix + "root.p12").getPath());
		cert.write(cert.subCert(false, "server", "1", "2", not_before, not_after, root_name, root, null), new File(dir, prefix + "server.p12").getPath());
		cert.write(cert.subCert(false, "client", "1", "3", not_before, not_after, root_name, root, null), new File(dir, prefix + "client.p12").getPath());
	}

	public static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("utf8"));
		return f;
	}

	/**
	 * Runs a command to its end (at most 60 s) and returns what it printed.
	 */
	public static String run(String... command) throws Exception {
		File out = File.createTempFile("run", ".out");
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		// A command still running after 60 seconds is killed, and whatever it printed so far is
		// returned; the exit status is not checked.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		String text = read(out);
		out.delete();
		return text;
	}

	/**
	 * A child JVM running main_class, as the README starts the programs; its output goes to out.
	 * stopChildren ends it.
	 */
	public static Process java(File dir, File out, String netns, String main_class, String... args) throws Exception {
		String target = new File("target").getAbsolutePath();
		List<String> cmd = new ArrayList<String>();
		// With a namespace name, the JVM is started through "ip netns exec", so it sees only that
		// namespace's interfaces.
		if (netns != null) {
			cmd.addAll(Arrays.asList("ip", "netns", "exec", netns));
		}
		// target is resolved against the working directory of the test run and serves as both the
		// classpath root and the native library path.
		cmd.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=" + target, "-cp",
				target + "/classes:" + target + "/lib/*", main_class));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		children.add(p);
		return p;
	}

	public static void stopChildren() throws Exception {
		for (Process p : children) {
			// Each child gets up to 10 seconds to exit after being killed, and the list is then
			// emptied for the next test.
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		children.clear();
	}

	public static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		// Polls five times a second, so seconds = 20 means up to 100 checks. An exception thrown
		// by the condition propagates to the caller.
		for (int i = 0; i < seconds * 5; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	public static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "utf8") : "";
	}

	public static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port. The socket is closed before the
		// number is returned, so the caller binds it later.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
