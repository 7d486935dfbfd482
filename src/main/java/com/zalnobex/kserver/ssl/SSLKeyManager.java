/*
 * Wraps the standard SunX509 key manager built from a key store, so TLS setup can be given the
 * store's private key and certificate chain as a KeyManager. Every call is passed to that inner
 * manager unchanged.
 */
package com.zalnobex.kserver.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Key manager over the key store's private key and its chain. The key opens with an empty
 * password, as everywhere else.
 */
public class SSLKeyManager implements X509KeyManager {
	private X509KeyManager km = null;

	public SSLKeyManager(KeyStore ks) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "".toCharArray());
		// The factory's managers are scanned, and the last X509KeyManager among them is kept as
		// the delegate.
		for (KeyManager k : kmf.getKeyManagers()) {
			if (k instanceof X509KeyManager) {
				km = (X509KeyManager) k;
			}
		}
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return km.getClientAliases(keyType, issuers);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return km.chooseClientAlias(keyType, issuers, socket);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return km.getServerAliases(keyType, issuers);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return km.chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return km.getCertificateChain(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return km.getPrivateKey(alias);
	}
}
