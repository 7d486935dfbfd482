/*
 * Builds certificate keystores and converts them to and from files and byte arrays. rootCert and
 * subCert format a subject DN and pass generation to one CertGen shared by every instance, so key
 * size, algorithm and validity set through any Cert apply to all of them. read and load(byte[])
 * parse a store with the generator's type and provider, then rebuild it into a fresh store holding
 * one key entry plus its issuers as trusted entries. write saves to a temporary file that replaces
 * the target only after the store succeeds.
 */
package com.fenvavio.ks;

import com.fenvavio.lib.log.Klog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class Cert {

	/**
	 * Protects new key entries, opens the signing key in subCert and protects files from write, so
	 * a file written here must be read back with this same value.
	 */
	private String keystore_password = "";

	/**
	 * Static, so the static load, parse and rebuild methods can read the store type and provider
	 * from it.
	 */
	private static CertGen cg = new CertGen();

	/**
	 * コンストラクタ
	 */
	public Cert() {
	}

	/* ******************** キーストア生成用メソッド ******************** */
	public KeyStore rootCert(String root_name, String root_version,  String serial, Date not_before_time, Date not_after_time, String alternative_name) throws Exception
	{
		// The CA arguments to CertGen are null, so the root is self-signed under this DN.
		String dname = "C=JP,ST=TBD,L=TBD,O="+root_name+",OU="+root_version+",CN="+root_name;
		return cg.newKeystore(true,serial, root_name, keystore_password, dname,not_before_time,not_after_time,null,null,null,alternative_name);
	}

	/**
	 * sign_keystore must hold a key under the alias sign_cert_keystore that opens with
	 * keystore_password; that alias also becomes the subject's O attribute.
	 */
	public KeyStore subCert(boolean is_ca,String name, String version,  String serial, Date not_before_time, Date not_after_time,String sign_cert_keystore,KeyStore sign_keystore, String alternative_name) throws Exception
	{
		String dname = "C=JP,ST=TBD,L=TBD,O="+sign_cert_keystore+",OU="+version+",CN="+name;
		return cg.newKeystore(is_ca,serial, name, keystore_password, dname,not_before_time,not_after_time, sign_keystore, sign_cert_keystore, keystore_password,alternative_name);
	}

	/* ******************** キーストア読み込み保存用メソッド ******************** */
	public KeyStore read(String filename, String keypass) throws Exception
	{
		KeyStore ks = null;

		try
		{
			KeyStore in_key = load(filename,keypass);

			ks = rebuild(in_key, keypass);

		}catch(Exception e)
		{
			throw e;

		}finally{

		}

		return ks;
	}

	public void write(KeyStore ks,String filename) throws Exception
	{
		FileOutputStream fos = null;

		// The .tmp sibling leaves any existing keystore untouched if store fails.
		String tmp_filename = filename + ".tmp";
		try
		{
			fos =  new FileOutputStream(tmp_filename);
			ks.store(fos,keystore_password.toCharArray());

		}catch(Exception e)
		{
			Klog.out(1,"ADD CERTIFICATE STORE ERROR filename=["+tmp_filename+"]");
			File file = new File(tmp_filename);
			file.delete();
			throw e;
		}finally
		{
			// The stream is closed before the move so the temporary file is complete when it is
			// renamed.
			if(fos != null)
			{
				fos.close();
			}
				fos = null;
		}

		File file1 = new File(tmp_filename);
		File file2 = new File(filename);
		// Replaces an existing keystore; a failed move is an error, not a success.
		try
		{
			Files.move(file1.toPath(), file2.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}catch(Exception e)
		{
			Klog.out(1,"ADD CERTIFICATE STORE ERROR filename=["+filename+"]");
			file1.delete();
			throw e;
		}

		Klog.out(3,"ADD CERTIFICATE : ["+filename+"]");


	}

	public static byte[] keystoreToBytes(KeyStore ks)throws Exception
	{
		// Static, so it cannot see keystore_password and passes its own literal, which must also
		// be given to load(byte[],String) to reopen the bytes.
		return keystoreToBytes(ks,"");
	}
	/* ******************** メモリからキーストア読み込み保存用メソッド ******************** */
	public static byte[] keystoreToBytes(KeyStore ks,String keypass)throws Exception
	{
		ByteArrayOutputStream bos = null;
		byte buf[] = null;
		try
		{
			bos = new ByteArrayOutputStream();
			ks.store(bos,keypass.toCharArray());
			bos.flush();
			buf = bos.toByteArray();

		}catch(Exception e)
		{
			throw e;
		}finally
		{
			if(bos != null){bos.close();}
			bos = null;
		}

		return buf;
	}


	/**
	 * keypass must open both the store and its key entry, because rebuild reuses it.
	 */
	public static KeyStore load(byte[] data, String keypass) throws Exception
	{

		KeyStore ks = null;

		try
		{
			KeyStore in_key = parse(data,keypass);

			ks = rebuild(in_key, keypass);

		}catch(Exception e)
		{
			throw e;

		}finally{

		}

		return ks;
	}

	private static KeyStore rebuild(KeyStore in_ks, String keypass) throws Exception
	{
		KeyStore ks = null;

		try
		{

			ks = KeyStore.getInstance(cg.getStore_type(),cg.getProvider_name());

			Key key = null;
			Certificate bc_certs[] = null;
			String alias = null;

			// Takes the first alias whose key opens with keypass. Trusted-certificate aliases
			// return null here and are skipped, and later key entries are dropped. At least one
			// such key is required, because bc_certs is used below.
			for( Enumeration aliases = in_ks.aliases(); aliases.hasMoreElements(); ){
				String al = (String)aliases.nextElement();

				Key tkey = in_ks.getKey(al, keypass.toCharArray());

				if(tkey != null)
				{
					key = tkey;
					bc_certs = in_ks.getCertificateChain(al);
					alias = al;
					break;
				}
			}

			// Each chain certificate is re-encoded and parsed by the default X.509 factory, so the
			// new store holds certificates from that factory and not the loading provider's
			// objects.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bis = null;
			Certificate certs[] = new Certificate[bc_certs.length];
			for( int i = 0; i < bc_certs.length; i++){
				byte bcert[] = bc_certs[i].getEncoded();
				bis = new ByteArrayInputStream(bcert);
				certs[i] = cf.generateCertificate(bis);
			}

			// A KeyStore has to be initialized before it takes entries; load(null,null) makes it
			// empty.
			ks.load(null,null);
			ks.setKeyEntry(alias, key, keypass.toCharArray(), certs);


			// Index 0 is the entry's own certificate. Each issuer from index 1 on is also added
			// under its subject CN, so chain members that share a CN overwrite each other and the
			// later one wins.
			if(certs.length > 1)
			{
				for(int i = 1; i < certs.length; i++)
				{
						String al = getAlias(((X509Certificate)certs[i]).getSubjectDN().getName());
						ks.setCertificateEntry(al, certs[i]);
				}
			}


		}catch(Exception e)
		{
			throw e;

		}finally{

		}

		return ks;
	}

	private static KeyStore load(String filename, String keypass) throws Exception
	{
		KeyStore ks = null;
		InputStream is = null;

		try
		{

			ks = KeyStore.getInstance(cg.getStore_type(),cg.getProvider_name());

			is = new FileInputStream(filename);

			ks.load(is, keypass.toCharArray());



		}catch(Exception e)
		{
			throw e;

		}finally{
			if(is!=null){is.close();}
		}

		return ks;
	}

	private static KeyStore parse(byte[] data, String keypass) throws Exception
	{
		KeyStore ks = null;
		ByteArrayInputStream bais = null;
		try
		{
			ks = KeyStore.getInstance(cg.getStore_type(),cg.getProvider_name());

			bais = new ByteArrayInputStream(data);

			ks.load(bais, keypass.toCharArray());

		}catch(Exception e)
		{
			throw e;
		}finally
		{
			try
			{
				if(bais!=null){bais.close();}
			}catch(Exception e){}
			bais = null;
		}

		return ks;
	}

	/* ****************** エクストラ ******************* */
	public static String getAlias(String DN)
	{
		// Splits on commas and then on the first '='. Keys are lowercased and trimmed, and values
		// are kept as they are. "C=JP,O=root,CN=sub" gives "sub", a DN without CN gives null, and
		// a repeated attribute keeps its last value.
		Hashtable cdn = new Hashtable();
		String dn[] = null;
		dn = DN.split(",");
		if(dn!=null){
			for(int i = 0; i < dn.length; i++)
			{
				String d[] = dn[i].split("=",2);
				cdn.put(d[0].toLowerCase().trim(), d[1]);
			}
		}

		return (String)cdn.get("cn");

	}

	/**
	 * This setter and the ones below change the shared static generator, so the change reaches
	 * every Cert.
	 */
	public void setCertificate_validity_term(int certificate_validity_term) {
		cg.setCertificate_validity_term(certificate_validity_term);
	}

	public int getCertificate_validity_term() {
		return cg.getCertificate_validity_term();
	}

	public void setKeysize(int keysize) {
		cg.setKeysize(keysize);
	}

	public int getKeysize() {
		return cg.getKeysize();
	}

	public void setKeyalg(String keyalg) {
		cg.setKeyalg(keyalg);
	}

	public String getKeyalg() {
		return cg.getKeyalg();
	}


	public Date getNotBeforTime(Date date)
	{
		// Seven days are subtracted by writing day-of-year minus 7. The lenient Calendar carries
		// negatives back into the previous year, so day 3 becomes day -4, five days before that
		// year's first day.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		//---  7日前

		calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR) - 7);

		Date not_before_time = calendar.getTime();

		return not_before_time;
	}

	public Date getNotAfterTime(Date date)
	{

		// Calendar.add pins a day that does not exist, so February 29 plus one year gives February
		// 28.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		//--- 有効期間(年)後
		calendar.add(Calendar.YEAR,getCertificate_validity_term());

		Date not_after_time = calendar.getTime();


		return not_after_time;
	}

    /**
     *
     * @function public void setKeystore_password(String keystore_password)
     * @param keystore_password
     */
    public void setKeystore_password(String keystore_password) {
        this.keystore_password = keystore_password;
    }

    /**
     *
     * @function public String getKeystore_password()
     */
    public String getKeystore_password() {
        return keystore_password;
    }
}
