/*
 * Tests KscVpnContext.init on configuration text written to a temporary kscvpn.conf. The tests
 * cover server network derivation, splitting of client remote and auth values, and start-argument
 * precedence. They also cover the default key store path under --home and the VpnException codes
 * for bad setups. The shared Klog action is reset to a fresh default after each test.
 */
package com.zalnobex.kscvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnobex.TestFiles;
import com.zalnobex.kscvpn.pc.KscVpnContext;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;
import com.fenvavio.lib.net.KNetUtil;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KscVpnContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void resetLog() {
		Klog.setAction(new DefaultKlogAction());
	}

	private KscVpnContext init(String conf, String... args) throws Exception {
		File f = TestFiles.write(tmp.getRoot(), "kscvpn.conf", conf);
		// Four fixed arguments point home and config at the temporary folder; the test's own
		// arguments are appended after them.
		String[] all = new String[args.length + 4];
		all[0] = "--home";
		all[1] = tmp.getRoot().getPath();
		all[2] = "--config";
		all[3] = f.getPath();
		System.arraycopy(args, 0, all, 4, args.length);
		KscVpnContext context = new KscVpnContext();
		context.init(all);
		return context;
	}

	private void assertFails(String code, String conf, String... args) throws Exception {
		try {
			init(conf, args);
			fail("no VpnException");
		} catch (VpnException e) {
			// getVpnMessage puts the outer code before the wrapped one, so a prefix such as "509
			// 503 " checks both codes.
			assertTrue(e.getVpnMessage(), e.getVpnMessage().startsWith(code));
		}
	}

	@Test
	public void serverConfig() throws Exception {
		KscVpnContext c = init("network=172.31.0.0/24\nlisten=127.0.0.1 9443\n", "--server");
		assertEquals("172.31.0.1", c.getVpn_gateway_address());
		assertEquals("172.31.0.2", KNetUtil.longAddressToString(c.getVpn_client_range()[0]));
		assertEquals("172.31.0.254", KNetUtil.longAddressToString(c.getVpn_client_range()[1]));
		assertEquals("24", c.getVpn_network_prefix());
		assertEquals("127.0.0.1", c.getListen());
		assertEquals(9443, c.getPort());
	}

	@Test
	public void clientConfig() throws Exception {
		KscVpnContext c = init("remote=127.0.0.1 9443\nauth=user01 pass01\n");
		assertEquals("127.0.0.1", c.getRemote_address());
		assertEquals(9443, c.getRemote_port());
		assertEquals("user01", c.getParameter("auth_user"));
		assertEquals("pass01", c.getParameter("auth_pass"));
	}

	@Test
	public void startArgumentWinsAndCommentIsSkipped() throws Exception {
		KscVpnContext c = init("remote=127.0.0.1 9443\nauth=user01 pass01\nmtu=1200\n#echo_interval=99\n", "--mtu", "1400");
		assertEquals(1400, c.getMtu());
		// The commented-out echo_interval=99 is skipped, so the value stays at 10.
		assertEquals(10, c.getEcho_interval());
	}

	@Test
	public void homeHoldsTheDefaultFiles() throws Exception {
		TestFiles.write(tmp.getRoot(), "kscvpn.conf", "remote=127.0.0.1 9443\nauth=user01 pass01\n");
		KscVpnContext c = new KscVpnContext();
		c.init(new String[] { "--home", tmp.getRoot().getPath() });
		// With only --home given, kscvpn.conf is found in that folder and pkcs12 defaults to
		// home/server.p12.
		assertEquals(tmp.getRoot() + "/server.p12", c.getPkcs12());
	}

	@Test
	public void errors() throws Exception {
		assertFails("509 503 ", "listen=127.0.0.1 9443\n", "--server");
		// The auth line gives a user but no password, which init rejects with 504 wrapped in 509.
		assertFails("509 504 ", "remote=127.0.0.1 9443\nauth=user01\n");
		// a later --config wins over the one init gives
		assertFails("509 501 ", "", "--config", tmp.getRoot() + "/nosuch.conf");
	}
}
