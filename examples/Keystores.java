/*
 * Builds a small certificate hierarchy for trying the VPN. It makes one root key store and two
 * stores signed by it, and writes all three as PKCS#12 files. They go into the directory given as
 * the first argument, or into the working directory when none is given. All three share one
 * not-before and one not-after date taken from a single clock reading.
 */
import com.fenvavio.ks.Cert;

import java.io.File;
import java.security.KeyStore;
import java.util.Date;

/**
 * Makes DIR/root.p12 and, signed by it, DIR/server.p12 and DIR/client.p12, all with empty
 * passwords: java -cp 'target/classes:target/lib/*' examples/Keystores.java DIR
 */
public class Keystores {
	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : ".";
		new File(dir).mkdirs();
		Cert cert = new Cert();
		Date now = new Date();
		Date not_before = cert.getNotBeforTime(now);
		Date not_after = cert.getNotAfterTime(now);
		KeyStore root = cert.rootCert("KscVpnRoot", "1", "1", not_before, not_after, null);
		cert.write(root, dir + "/root.p12");
		cert.write(cert.subCert(false, "server", "1", "2", not_before, not_after, "KscVpnRoot", root, null), dir + "/server.p12");
		cert.write(cert.subCert(false, "client", "1", "3", not_before, not_after, "KscVpnRoot", root, null), dir + "/client.p12");
		System.out.println("root.p12 server.p12 client.p12 written to " + dir);
	}
}
