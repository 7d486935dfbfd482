package com.zalnobex;

import com.fenvavio.ks.Cert;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Date;

/**
 * Test helper: keystores made as examples/Keystores.java makes them, files, free ports.
 */
public class TestFiles {

	/**
	 * dir/root.p12, and signed by it dir/server.p12 and dir/client.p12 (empty passwords).
	 */
	public static void keystores(File dir) throws Exception {
		keystores(dir, "KscVpnRoot", "");
	}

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

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
