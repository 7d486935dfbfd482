/*
 * Starts one server for the whole class before any test runs. Setup writes keystores, a password
 * file and a server configuration for a free port into a class-wide temporary folder. It
 * initialises the shared context from those files and starts the server with client_auth switched
 * on. Each test connects with the client store and authenticates, expecting either success or code
 * 104.
 */
package com.zalnobex.kscvpn;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnobex.TestFiles;
import com.zalnobex.kscvpn.client.KscVpnSession;
import com.zalnobex.kscvpn.pc.KscVpnServer;
import com.fenvavio.ks.Cert;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

import java.io.File;
import java.security.KeyStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * KscVpnSession against the project's own KscVpnServer in this JVM. The tun64 library is not
 * loaded here, so the server's session ends after its auth reply; the network is on loopback so
 * that nothing it sends at its end leaves this machine.
 */
public class KscVpnSessionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static KscVpnServer server = new KscVpnServer();
	private static int port;
	private static KeyStore client_ks;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = tmp.getRoot();
		TestFiles.keystores(dir);
		port = TestFiles.freePort();
		TestFiles.write(dir, "auth.txt", "user01=pass01\n");
		File conf = TestFiles.write(dir, "server.conf", "network=127.0.10.0/24\nlisten=127.0.0.1 " + port + "\npkcs12=" + dir
				+ "/server.p12\nauth=" + dir + "/auth.txt\n");
		// getPkcs12 two lines below reads the store path this init sets from the configuration.
		KscVpn.getContext().init(new String[] { "--server", "--config", conf.getPath(), "--home", dir.getPath() });
		server.setClient_auth(true);
		server.init("127.0.0.1", port, new Cert().read(KscVpn.getContext().getPkcs12(), ""));
		server.start();
		client_ks = new Cert().read(dir + "/client.p12", "");
	}

	@AfterClass
	public static void stopServer() {
		server.close();
		Klog.setAction(new DefaultKlogAction());
	}

	@Test
	public void rightPasswordIsAccepted() throws Exception {
		KscVpnSession session = new KscVpnSession();
		// true offers the client store's key as the client certificate, to match the server's
		// client_auth setting.
		session.connect("127.0.0.1", port, client_ks, true);
		session.authentication("user01", "pass01");
		session.getSocket().close();
	}

	@Test
	public void wrongPasswordRaises() throws Exception {
		KscVpnSession session = new KscVpnSession();
		session.connect("127.0.0.1", port, client_ks, true);
		try {
			session.authentication("user01", "wrong");
			fail("no VpnException");
		} catch (VpnException e) {
			// Code 104 is what the session raises when the server answers with an auth error
			// frame.
			assertTrue(e.getVpnMessage(), e.getVpnMessage().startsWith("104 "));
		}
		session.getSocket().close();
	}
}
