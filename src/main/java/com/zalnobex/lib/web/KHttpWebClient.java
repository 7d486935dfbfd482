/*
 * Fetches a URL with HTTP Basic authentication and returns the status, message, whole body and
 * connect time in a KHttpWebResponse. For https URLs the connection uses a TLS socket factory
 * built around the caller's trust manager and the caller's hostname verifier.
 */
package com.zalnobex.lib.web;

import com.fenvavio.lib.Encoder;
import com.fenvavio.lib.log.Klog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class KHttpWebClient {

	public KHttpWebResponse http(String url, String user, String password,
			HostnameVerifier verifier,
			TrustManager trustmanager,
			String user_agent,
			int connect_timeout,
			int read_timeout
			) throws Exception {
		
		KHttpWebResponse response = new KHttpWebResponse();
		
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		HttpURLConnection http = null;
		boolean connected = false;
		
		try {
			
			URI uri = new URI(url);
			URLConnection conn = uri.toURL().openConnection();			
			http = (HttpURLConnection)conn;
			
			http.setConnectTimeout(connect_timeout);
			http.setReadTimeout(read_timeout);
			// The credentials are joined with a colon and encoded from the platform's default
			// charset; a null user or password becomes the text null.
			String	userpass                             = user + ":" + password;
			http.setRequestProperty("Authorization", "Basic "  + Encoder.base64Encode(userpass.getBytes()));	
					
			http.setRequestProperty("User-Agent", user_agent);
			
			// The scheme decides, as it decided the connection's class.
			if ( "https".equalsIgnoreCase(uri.getScheme()) ){
				HttpsURLConnection	https =  (HttpsURLConnection)conn;
				https.setSSLSocketFactory(getSSLSocketFactory(trustmanager));
				https.setHostnameVerifier(verifier);
			}
			
			// time covers only the connect, in milliseconds; reading the body is not included.
			long	st                                       = (new Date()).getTime();
			
			try{
				http.connect();
				connected = true;
			}catch ( Exception ce ){
				throw ce;
			}		
			
			long	time                                   = (new Date()).getTime() - st;
			bos                                         = new ByteArrayOutputStream();
			is                                             = http.getInputStream();
			
			// The whole body is buffered in memory, 4096 bytes per read, until end of stream.
			byte[]	buf                                    = new byte[4096];
			int				len                                    = -1;
			
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			bos.flush();
			
			// An empty body is thrown as an error; because a status was received, the catch then
			// returns the code and message with no data and with time left at 0.
			if (bos.size() <= 0) {
				throw new Exception("connectHttp invalid response. size:" + bos.size());
			}	
			
			response.setTime(time);
			response.setResponse_code(http.getResponseCode());
			response.setResponse_message(http.getResponseMessage());
			response.setData(bos.toByteArray());
			
		} catch (Exception e) {
			// A status already received, such as an error code that made getInputStream throw, is
			// returned with its message and no data. Without a connection, or without a status
			// line, asking for the code would connect or read again.
			if ( connected && http.getHeaderField(0) != null && http.getResponseCode() > 0 ){
				response.setResponse_code(http.getResponseCode());
				response.setResponse_message(http.getResponseMessage());
				// The error body is closed unread, which releases the connection.
				InputStream es = http.getErrorStream();
				if ( es != null ){
					try{
						es.close();
					}catch ( Exception ce2 ){
						//ignore
					}
				}
				return  response;
			}
			
			// Other failures are logged with url and user and then rethrown; these include a
			// refused connection, a timeout, or a URL that is not HTTP and fails the cast.
			Klog.out(1, String.format("KHttpWebClient http Web Access failed. url:%s user:%s message:%s", url, user, e.getMessage()) );
			Klog.out(0, e);
			throw e;			
		}finally{
			if ( is != null ){
				try{
					is.close();
				}catch ( Exception ce2 ){
					//ignore
				}
			}
		}
		return response;
	}
	
	
	/**
	 * Builds a new TLS context per call with no client key managers and only the given trust
	 * manager, so that manager alone decides which server certificates are accepted.
	 */
	private static SSLSocketFactory getSSLSocketFactory(TrustManager trustmanager) throws Exception
	{
		SSLContext context      = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {trustmanager}, null);
		return context.getSocketFactory();
	}

}
