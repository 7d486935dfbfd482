/*
 * Creates a new key pair and an X.509 v3 certificate for it with Bouncy Castle, and returns a new
 * keystore whose single key entry holds the private key and the chain. With no CA keystore the
 * certificate is self-signed under its own DN. Otherwise the CA's key signs it, the CA's subject
 * is its issuer, and the CA's chain follows it in the entry. The static block registers the Bouncy
 * Castle provider at class load, and the "BC" provider name and the generate calls depend on that.
 * Store type, provider, key size, algorithm and validity term are per-instance settings that each
 * call reads.
 */
package com.fenvavio.ks;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

class CertGen {

    /**
     * Cert reads these two values when it loads and rebuilds stores, so generated and reloaded
     * stores use the same type and provider.
     */
    private String store_type = "PKCS12";// JKS
    private String provider_name = "BC";// SUN


    private int keysize = 2048;

    private String keyalg = "RSA";

    /**
     * Read by the dateless newKeystore overload and, through its getter, by Cert.getNotAfterTime.
     */
    private int certificate_validity_term = 30;//証明書の有効期間(年単位)

    static
    {
            // This runs once per class load, and addProvider leaves a provider that is already
            // registered in place.
            Security.getProviders();
            Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * コンストラクタ
     */
    public CertGen() {
    }

	/* ******************** キーストア生成用メソッド ******************** */

	KeyStore newKeystore(boolean isCa, String serial, String alias, String keypass, String dname, KeyStore ca_ks, String ca_alias, String ca_keypass,String alternative_name)throws Exception
	{

		//---  前日から有効
		Calendar calendar = new GregorianCalendar();
		//---  前日

		calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR) - 1);

		// Validity starts one day back, at day-of-year minus one, which the lenient Calendar
		// carries across a year boundary. It ends term years after that start, so with the default
		// of 30 it ends 30 years after yesterday.
		Date not_before_time = calendar.getTime();

		//--- 有効期間(年)後
		calendar.add(Calendar.YEAR,certificate_validity_term);
		Date not_after_time = calendar.getTime();


	    return newKeystore(isCa, serial,  alias, keypass, dname, not_before_time, not_after_time,ca_ks, ca_alias, ca_keypass,alternative_name);
	}

	KeyStore newKeystore(boolean isCa, String serial, String alias, String keypass, String dname, Date not_before_time, Date not_after_time, KeyStore ca_ks, String ca_alias, String ca_keypass, String alternative_name)throws Exception
	{
		KeyStore ks = null;

		PrivateKey ca_key = null;
		X509Certificate certs[] = null;
		X509Certificate ca_cert = null;
		X509Name ca_issuer = null;

		String ca_dname = dname;

		X509Certificate root_cert = null;

		try
		{
			X509V3CertificateGenerator certbase = new X509V3CertificateGenerator();

			X509Name name = new X509Name(dname);

			certbase.setSubjectDN(name);

			if(ca_ks!=null)// CA Keystoreの読み込み
			{
				ca_key = (PrivateKey)ca_ks.getKey(ca_alias, ca_keypass.toCharArray());

				List ca_list = new ArrayList();
				Certificate tmp[] = ca_ks.getCertificateChain(ca_alias);
				for(int i = 0; i < tmp.length ; i++)
				{
					ca_list.add(tmp[i]);
				}


				X509Certificate ca_certs[] = new X509Certificate[ca_list.size()];

				// Slot 0 is kept for the new certificate, which is filled in after signing. Slots
				// 1..n copy the CA chain in order, so a CA chain of 2 gives a chain of 3.
				certs = new X509Certificate[ca_certs.length + 1];

				for(int i = 0; i < ca_certs.length ; i++)
				{
					certs[i+1] = (X509Certificate)ca_list.get(i);
					ca_certs[i] = (X509Certificate)ca_list.get(i);
				}

				// ca_certs[0] is the CA's own certificate and the direct issuer. The last element
				// is taken as the root.
				ca_cert = ca_certs[0];
				// The issuer is rebuilt in C,ST,L,O,OU,CN order, the same order Cert uses for
				// subjects.
				ca_dname = getExtdname(ca_cert.getSubjectDN().getName());
				ca_issuer = new X509Name(ca_dname);

				root_cert = ca_certs[ca_certs.length-1];


			}else // ベースCAを作成する場合
			{
				certs = new X509Certificate[1];
				ca_issuer = new X509Name(dname);
			}

			certbase.setIssuerDN(ca_issuer);
			certbase.setNotBefore(not_before_time);
			certbase.setNotAfter(not_after_time);
			certbase.setSignatureAlgorithm("SHA256WithRSA");
			// serial must be a decimal integer string, or BigInteger throws NumberFormatException.
			certbase.setSerialNumber(new BigInteger(serial));

			//--- 拡張設定
			//---------- is CA ----------
			BasicConstraints bc = new BasicConstraints(isCa);
			// The false flag marks the extension non-critical, and cA follows isCa.
			certbase.addExtension(X509Extensions.BasicConstraints,false,bc.getDERObject().getEncoded());//id-ce-basicConstraints
			//---------------------------

			KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyalg);//RSA
			kpg.initialize(keysize);
			KeyPair kp = kpg.generateKeyPair();

			PublicKey pubkey = kp.getPublic();

			certbase.setPublicKey(pubkey);

			//--- SubjectKeyIdentifier
			ByteArrayInputStream bIn = new ByteArrayInputStream(pubkey.getEncoded());

			// The subject key identifier comes from the DER SubjectPublicKeyInfo of the new public
			// key.
			SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
					(ASN1Sequence) new ASN1InputStream(bIn).readObject());
			bIn.close();
			SubjectKeyIdentifier ski = new SubjectKeyIdentifier(info);
			certbase.addExtension(X509Extensions.SubjectKeyIdentifier,false,ski.getDERObject().getEncoded());
			//--------------

			PrivateKey privkey = kp.getPrivate();

			//--- 別名レコード(Subject Alternative Name)
			if(alternative_name!=null)
			{
				// Added only when alternative_name is non-null, and then as a single DNS name.
				certbase.addExtension(X509Extensions.SubjectAlternativeName,false, new GeneralNames(new GeneralName(GeneralName.dNSName, alternative_name)));
			}


			KeyStore bc_ks = KeyStore.getInstance(store_type,provider_name);
			// load(null,null) initializes an empty store so that setKeyEntry can be called.
			bc_ks.load(null,null);

			if(ca_ks!=null)
			{

				//--- AuthorityKeyIdentifier(CA証明書の公開鍵とシリアル番号、ルート証明書の名前)
				String ext_dname = getExtdname(root_cert.getSubjectDN().getName());
				// The authority identifier combines the signing CA's public key, the root's
				// rebuilt subject as the authority name, and the signing CA's serial number.
				X509Name ext_issuer = new X509Name(ext_dname);
				GeneralName ext_gn =  new GeneralName(ext_issuer);
				ByteArrayInputStream ext_bin = new ByteArrayInputStream(ca_cert.getPublicKey().getEncoded());
			  	SubjectPublicKeyInfo ext_info = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(ext_bin).readObject());
			  	ext_bin.close();
			  	AuthorityKeyIdentifier ext_aki = new AuthorityKeyIdentifier(ext_info,new GeneralNames(ext_gn),ca_cert.getSerialNumber());
			  	certbase.addExtension(X509Extensions.AuthorityKeyIdentifier,false,ext_aki.getDERObject().getEncoded());


				// Signs with the CA's private key, so the result verifies against ca_cert's public
				// key.
				X509Certificate x509cert = certbase.generate(ca_key, "BC");

				certs[0] =  x509cert;

			}else
			{
				//--- 自己署名の場合も AuthorityKeyIdentifier を付与する
				GeneralName gn =  new GeneralName(ca_issuer);

				// A self-signed authority identifier uses the certificate's own public key, its
				// own DN and the serial being issued.
				ByteArrayInputStream bin = new ByteArrayInputStream(pubkey.getEncoded());
			  	SubjectPublicKeyInfo info_ca = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(bin).readObject());
			  	AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(info_ca,new GeneralNames(gn),new BigInteger(serial));
			  	certbase.addExtension(X509Extensions.AuthorityKeyIdentifier,false,aki.getDERObject().getEncoded());

				X509Certificate x509cert = certbase.generate(privkey, "BC");

				certs[0] =  x509cert;

			}

			// The entry's chain runs from the new certificate to the last certificate of the CA
			// chain.
			bc_ks.setKeyEntry(alias, privkey, keypass.toCharArray(), certs);

			ks = bc_ks;

		}catch(Exception e)
		{
			throw e;

		}finally{


		}

		return ks;

	}

	private static String getExtdname(String org)
	{
		// Keeps only the c, st, l, o, ou and cn attributes, matched by trimmed lowercase key, and
		// writes them back in a fixed order. "CN=sub,O=root,C=JP" becomes C=JP, ST=null, L=null,
		// O=root, OU=null, CN=sub, so an absent attribute is written as the text null, and a
		// repeated one keeps its last value.
		String dname = "";

		String t[] = org.split(",");
		Hashtable h = new Hashtable();

		for(int i = 0; i < t.length; i++)
		{
			String t2[] = t[i].split("=");

			String key = t2[0].toLowerCase().trim();
			String value = t2[1];
			h.put(key, value);
		}

					    dname = "C="+h.get("c")+","+
					    		 "ST="+h.get("st")+","+
					    		 "L="+h.get("l")+","+
					    		 "O="+h.get("o")+","+
					    		 "OU="+h.get("ou")+","+
					    		 "CN="+h.get("cn");

		return dname;
	}

	/**
	 * @param store_type the store_type to set
	 */
	public void setStore_type(String store_type) {
		this.store_type = store_type;
	}

	/**
	 * @return the store_type
	 */
	public String getStore_type() {
		return store_type;
	}

	/**
	 * @param provider_name the provider_name to set
	 */
	public void setProvider_name(String provider_name) {
		this.provider_name = provider_name;
	}

	/**
	 * @return the provider_name
	 */
	public String getProvider_name() {
		return provider_name;
	}

	/**
	 * @param keysize the keysize to set
	 */
	public void setKeysize(int keysize) {
		this.keysize = keysize;
	}

	/**
	 * @return the keysize
	 */
	public int getKeysize() {
		return keysize;
	}

	/**
	 * @param keyalg the keyalg to set
	 */
	public void setKeyalg(String keyalg) {
		this.keyalg = keyalg;
	}

	/**
	 * @return the keyalg
	 */
	public String getKeyalg() {
		return keyalg;
	}

	/**
	 * @param certificate_validity_term the certificate_validity_term to set
	 */
	public void setCertificate_validity_term(int certificate_validity_term) {
		this.certificate_validity_term = certificate_validity_term;
	}

	/**
	 * @return the certificate_validity_term
	 */
	public int getCertificate_validity_term() {
		return certificate_validity_term;
	}
}
