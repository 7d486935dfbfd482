/*
 * Decides whether a peer's certificate chain is trusted by checking it against the certificates in
 * the key store given at construction. Both check methods log each subject in the chain, then hand
 * the decision to a standard X509 trust manager built fresh from that key store on every call, so
 * changes to the key store apply from the next check on. getAcceptedIssuers reads the same key
 * store separately, walking its aliases for certificate chains.
 */
package com.zalnobex.kserver.ssl;

import com.fenvavio.lib.log.Klog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class SSLAuthManager implements X509TrustManager {
    /**
     * Shared by both trust checks and getAcceptedIssuers; it must already be loaded, since reading
     * an unloaded key store throws.
     */
    private KeyStore ks = null;

    public SSLAuthManager(KeyStore KS) {
        ks = KS;
    }

    /**
     * Builds a factory with the platform's default algorithm over ks and returns the first X509
     * trust manager it offers. Any setup failure is rethrown as CertificateException, so callers
     * see it as a rejected chain.
     */
    private X509TrustManager keyStoreTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Stays null when no alias has a certificate chain; null is also returned on any
        // exception, such as a chain entry that is not an X.509 certificate.
        X509Certificate[] certs = null;

        try {
            // only the chain of the last key alias is returned; trusted certificate entries have none
            for (Enumeration enumKeyStore = ks.aliases(); enumKeyStore.hasMoreElements();) {
                String alias = (String) enumKeyStore.nextElement();
                Certificate[] bc_certs = ks.getCertificateChain(alias);
                if (bc_certs == null) continue;

                    certs = new X509Certificate[bc_certs.length];
                    for (int i = 0; i < bc_certs.length; i++) {
                        certs[i] = (X509Certificate)bc_certs[i];
                        Klog.out(3,"Auth Manager certificate chain " + i + " : " + certs[i].getSubjectX500Principal());
                    }
            }

            return certs;
        } catch (Exception ex) {
            Klog.out(1, ex.getMessage());
            Klog.out(3, ex);
            return null;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String auth_type) throws CertificateException {
        String cn = "";
        String ou = "";
        String o  = "";
        String c  = "";    

        for (int i = 0; i < chain.length; i++) {
            X500Principal principal = chain[i].getSubjectX500Principal();

            // getName gives the RFC 2253 form, e.g. CN=a,OU=b,O=c,C=d; the limit of 5 splits at no
            // more than four commas, leaving any further attributes joined in the fifth piece.
            // Values from a later certificate overwrite those from an earlier one.
            String[] name = principal.getName().split(",",5);
            for(int j = 0 ; j < name.length; j++) {
                if (name[j].startsWith("CN=")) cn = name[j].substring(3);
                if (name[j].startsWith("OU=")) ou = name[j].substring(3);
                if (name[j].startsWith("O="))  o  = name[j].substring(2);
                if (name[j].startsWith("C="))  c  = name[j].substring(2);
            }
            Klog.out(3,"Client trusted : " + principal);
        }    	
        // Only this delegated call decides trust; a rejected chain surfaces as the
        // CertificateException it throws.
        keyStoreTrustManager().checkClientTrusted(chain, auth_type);
    }   
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String auth_type) throws CertificateException {
        String cn = "";
        String ou = "";
        String o  = "";
        String c  = "";    

        for (int i = 0; i < chain.length; i++) {
            X500Principal principal = chain[i].getSubjectX500Principal();

            String[] name = principal.getName().split(",",5);
            for(int j = 0 ; j < name.length; j++) {
                if (name[j].startsWith("CN=")) cn = name[j].substring(3);
                if (name[j].startsWith("OU=")) ou = name[j].substring(3);
                if (name[j].startsWith("O="))  o  = name[j].substring(2);
                if (name[j].startsWith("C="))  c  = name[j].substring(2);
            }
            Klog.out(3,"Server trusted : " + principal);
        }
        // Same delegation as for clients, applied to the server's chain and key-exchange type.
        keyStoreTrustManager().checkServerTrusted(chain, auth_type);
    }
}
