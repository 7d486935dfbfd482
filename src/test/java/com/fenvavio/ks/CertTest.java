/*
 * Tests key store creation, storage and trust, using stores made by TestFiles.keystores in a
 * per-test temporary folder. The tests check four things. A written server store reads back, and a
 * byte copy of it, matches the expected layout. A subject alternative name comes out as a DNS
 * name. A failed write leaves no temporary file. The trust manager accepts only chains under the
 * store's own root.
 */
package com.fenvavio.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnobex.TestFiles;
import com.zalnobex.kserver.ssl.SSLAuthManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A server store holds exactly two entries: the key entry "server", and the trusted entry
	 * "KscVpnRoot" whose certificate is also the last link of the server's chain.
	 */
	private void assertServerStore(KeyStore ks) throws Exception {
		assertTrue(ks.isKeyEntry("server"));
		Certificate[] chain = ks.getCertificateChain("server");
		assertEquals(2, chain.length);
		assertTrue(((X509Certificate) chain[0]).getSubjectX500Principal().getName().startsWith("CN=server"));
		assertTrue(ks.isCertificateEntry("KscVpnRoot"));
		assertEquals(chain[1], ks.getCertificate("KscVpnRoot"));
		assertEquals(2, ks.size());
	}

	@Test
	public void writeReadAndBytes() throws Exception {
		TestFiles.keystores(tmp.getRoot());
		KeyStore ks = new Cert().read(tmp.getRoot() + "/server.p12", "");
		assertServerStore(ks);
		KeyStore copy = Cert.load(Cert.keystoreToBytes(ks), "");
		assertServerStore(copy);
		assertArrayEquals(ks.getCertificate("server").getEncoded(), copy.getCertificate("server").getEncoded());
		// The private keys must also compare equal after the round trip through bytes.
		assertEquals(ks.getKey("server", new char[0]), copy.getKey("server", new char[0]));
	}

	@Test
	public void subCertAlternativeNameIsADnsName() throws Exception {
		Cert cert = new Cert();
		Date now = new Date();
		KeyStore root = cert.rootCert("KscVpnRoot", "1", "1", cert.getNotBeforTime(now), cert.getNotAfterTime(now), null);
		cert.write(cert.subCert(false, "server", "1", "2", cert.getNotBeforTime(now), cert.getNotAfterTime(now), "KscVpnRoot", root, "localhost"),
				tmp.getRoot() + "/server.p12");
		byte[] der = cert.read(tmp.getRoot() + "/server.p12", "").getCertificate("server").getEncoded();
		// The bytes are parsed again with the JDK's SUN provider; general name type 2 is dNSName.
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(new ByteArrayInputStream(der));
		assertEquals(Arrays.asList(Arrays.asList(2, "localhost")), new ArrayList<>(jdk.getSubjectAlternativeNames()));
	}

	@Test
	public void aWriteThatCannotReplaceTheTargetFails() throws Exception {
		TestFiles.keystores(tmp.getRoot());
		// write is pointed at a directory that holds a file, which it cannot replace. It must
		// throw IOException and must not leave path + ".tmp" behind.
		File target = tmp.newFolder("target");
		new File(target, "in-the-way").createNewFile();
		Cert cert = new Cert();
		try {
			cert.write(cert.read(tmp.getRoot() + "/client.p12", ""), target.getPath());
			fail("reported as written");
		} catch (IOException expected) {
		}
		assertFalse(new File(target.getPath() + ".tmp").exists());
	}

	@Test
	public void getAlias() {
		assertEquals("Sub", Cert.getAlias("CN=Sub,OU=1,O=Root"));
	}

	@Test
	public void trustManagerAcceptsItsOwnRootOnly() throws Exception {
		TestFiles.keystores(tmp.getRoot());
		// A second set of stores under another root, with file names prefixed "other-", supplies a
		// client chain that the server's store must reject.
		TestFiles.keystores(tmp.getRoot(), "OtherRoot", "other-");
		SSLAuthManager tm = new SSLAuthManager(new Cert().read(tmp.getRoot() + "/server.p12", ""));
		tm.checkClientTrusted(chain("client.p12"), "RSA");
		try {
			tm.checkClientTrusted(chain("other-client.p12"), "RSA");
			fail("a chain under another root was trusted");
		} catch (CertificateException expected) {
		}
	}

	private X509Certificate[] chain(String p12) throws Exception {
		Certificate[] c = new Cert().read(tmp.getRoot() + "/" + p12, "").getCertificateChain("client");
		return Arrays.copyOf(c, c.length, X509Certificate[].class);
	}
}
