package com.zalnobex.kserver.ssl;

import com.fenvavio.lib.log.Klog;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Opens client SSL sockets, either directly or through an HTTP proxy using CONNECT. init must run
 * before connect, because the socket factory is only set there.
 */
public class SSLClientConnection
{
	/////////////////////
	// static variable //
	/////////////////////
	
	/** 개행 문자 ('\r') */
	public static final String CR = new String(new byte[]{13});
	/** 개행 문자 ('\n') */
	public static final String LF = new String(new byte[]{10});
	
	/////////////////////////////
	// Private Member Variable //
	/////////////////////////////
	
	/** SSL Socket 생성 Factory */
	private SSLSocketFactory sslsocketfactory;
	/** 프록시 호스트 */
	private String   proxy_host;
	/** 프록시 포트 */
	private int      proxy_port;
	/** Read Timeout */
	private int   so_timeout = 0;
	
	
	//////////
	// Init //
	//////////
	
	/**
	 * Proxy 설정 (Proxy가 필요한 경우 연결 전에 접속하고자 하는 서버의 정보를 설정해야 한다.)
	 * <font color=red><b>개행문자 : \r\n</b></font>
	 * @param proxy_host Proxy Server IP (or Host Name)
	 * @param proxy_port Proxy Server Port
	 */
	public void setProxy(String proxy_host, int proxy_port)
	{
		// A null proxy_host means a direct connection. The proxy path is taken only when it is
		// non-null.
		this.proxy_host = proxy_host;
		this.proxy_port = proxy_port;
	}

	/**
	 * 프록시 호스트
	 * @return 프록시 호스트
	 */
	public String getProxy_host()
	{
		return proxy_host;
	}
	
	/**
	 * 프록시 포트
	 * @return 프록시 포트
	 */
	public int getProxy_port()
	{
		return proxy_port;
	}
	
	/**
	 * SO_TIMEOUT 반환
	 * @return SO_TIMEOUT (Read Timeout, milliseconds)
	 */
	public int getSo_timeout()
    {
        return so_timeout;
    }


    /**
     * SO_TIMEOUT 설정
     * @param so_timeout 설정할 SO_TIMEOUT (milliseconds)
     */
    public void setSo_timeout(int so_timeout)
    {
        this.so_timeout = so_timeout;
    }

    
    /**
     * 초기화
     * @param ks key store
     * @throws Exception
     */
    public void init(KeyStore ks) throws Exception
	{
    	SSLContext 		   sslcontext 	 	= null;
    	TrustManager[] 	tm            	= null;
    	KeyManager[] 	km            	= null;    	

    	// Private key entries must be recoverable with an empty password, otherwise kmf.init
    	// throws.
    	KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    	kmf.init(ks, "".toCharArray());
    	km = kmf.getKeyManagers();
			
        // The same key store is both the key source and the trust store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        tm = tmf.getTrustManagers();		
	
        sslcontext = SSLContext.getInstance("SSL");
        // A null SecureRandom leaves the random source to the platform default.
        sslcontext.init(km, tm, null);
        
        sslsocketfactory = sslcontext.getSocketFactory();
	}

	////////////////////////
	// Connection Process //
	////////////////////////
	
	/**
	 * 서버로 연결 (프록시 사용시 프록시 서버로 연결 후 HTTPS 프로토콜 스펙으로 서버로 접속한다.)
	 * @param host	서버 호스트 (or IP)
	 * @param port	서버 포트
	 * @return SSLSocket
	 * @throws Exception
	 */
	public SSLSocket connect(String host, int port) throws Exception
	{
		// A null local_host means no local binding, so the -1 port is never used.
		return connect(host, port, null, -1);
	}

	
    /**
     * 서버로 연결 (프록시 사용시 프록시 서버로 연결 후 HTTPS 프로토콜 스펙으로 서버로 접속한다.)
     * @param host          서버 호스트 (or IP)
     * @param port          서버 포트
     * @param local_host    바인딩 시키기 위한 로컬 주소
     * @param local_port    바인딩 시키기 위한 로컬 포트
     * @return SSLSocket
     * @throws Exception
     */
	public SSLSocket connect(String host, int port, String local_host, int local_port) throws Exception
	{
		Socket            proxy_socket  = null;
		SSLSocket         ssl_socket    = null;
		InetSocketAddress local_address = null;

		// Connection details collected for the log lines, including the failure line.
		String info = "server=[" + host + ":" + port +"]";
		
		try
		{
		    if (local_host != null) 
		    {
		        local_address = new InetSocketAddress(local_host, local_port);
		        info += ", from=[" + local_host + ":" + local_port + "]";
		    }
		    
		    InetSocketAddress address = new InetSocketAddress(host, port);
		    
			// Proxy 설정에 따라 연결 
			if (proxy_host != null)
			{
			    InetSocketAddress proxy_address = new InetSocketAddress(proxy_host, proxy_port);
			    proxy_socket = new Socket();

			    // Only a positive timeout is applied here. With 0, the read of the proxy reply
			    // below waits without limit.
			    if(so_timeout > 0) 
                {
                    proxy_socket.setSoTimeout(so_timeout);	 
                    info += ", so_timeout=[" + so_timeout + "]";
                }
			    
			    // Binding before connect makes the outgoing connection leave from the given local
			    // address.
			    if (local_address != null)
			    {
	                proxy_socket.setReuseAddress(true);
	                proxy_socket.bind(local_address);
	                info += ", proxy=[" + proxy_host + ":" + proxy_port + "]";
			    }
			    
				Klog.out(2, "ssl connect. " + info);
			    proxy_socket.connect(proxy_address);
			    
				OutputStream proxy_os = proxy_socket.getOutputStream();
				
				// Request to proxy
				String proxy_request = 
					"CONNECT " + address.getHostName() + ":" + port + " HTTP/1.1" + CR + LF +
					"User-agent: beat/server agent" + CR + LF + CR + LF;
				
				// The request ends with an empty line (CR LF CR LF), which closes the HTTP header
				// block.
				proxy_os.write(proxy_request.getBytes());
				proxy_os.flush();
				
				// Response from proxy
				byte[]			proxy_buf = new byte[2048];
				// The reply is read a byte at a time up to the empty line that ends its header (at
				// most 2048 bytes), so a reply in several segments is read whole and no byte after
				// it is taken from the TLS stream.
				int				len       = 0;
				while (len < proxy_buf.length && (len < 4 || !new String(proxy_buf, len - 4, 4).equals(CR + LF + CR + LF)))
				{
					int b = proxy_socket.getInputStream().read();
					if (b < 0)
					{
						throw new EOFException("proxy closed the connection. reply=[" + new String(proxy_buf, 0, len) + "]");
					}
					proxy_buf[len++] = (byte)b;
				}
		        		
				String proxy_response = new String(proxy_buf, 0, len);
				Klog.out(3, "proxy response=[" + proxy_response + "]");
				// Only a 2xx status opens the tunnel.
				if (!proxy_response.matches("HTTP/\\S+ 2\\d\\d(?s).*"))
				{
					throw new IOException("proxy refused CONNECT. reply=[" + proxy_response.trim() + "]");
				}
					
    	        // proxy로부터 받은 소켓을 이용하여 ssl연결을 처리한다.
    	        ssl_socket = (SSLSocket)sslsocketfactory.createSocket(proxy_socket, host, port, true);
			}
			else
			{
                // Created unconnected so the timeout and local binding can be set before connect.
                ssl_socket = (SSLSocket)sslsocketfactory.createSocket();
                // Zero is passed through as well, which means no read timeout.
                if(so_timeout > -1) 
                {
                    ssl_socket.setSoTimeout(so_timeout);
                }
                
                if (local_address != null)
                {
                    ssl_socket.setReuseAddress(true);
                    ssl_socket.bind(local_address);
                }
                
    			Klog.out(2, "ssl connect. " + info);
                ssl_socket.connect(address);
			}
	        
            // In the proxy case ssl_socket is a new layer over proxy_socket, so the timeout is set
            // on it too.
            if (so_timeout > 0)
            {
                ssl_socket.setSoTimeout(so_timeout);                
            }
            
            // The server's certificate must name the host connected to.
            SSLParameters ssl_parameters = ssl_socket.getSSLParameters();
            ssl_parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl_socket.setSSLParameters(ssl_parameters);

        	// The handshake runs here so certificate and protocol errors come out of connect and
        	// are logged, not on the first read.
        	ssl_socket.startHandshake();
		}
		catch (Exception e)
		{
			Klog.out(1, "ssl connect failed. " + info + ", message=[" + e.getMessage() + "]");	
			// The SSL socket closes the proxy socket under it too.
			try { if (ssl_socket != null) ssl_socket.close(); else if (proxy_socket != null) proxy_socket.close(); } catch (Exception ce) {}
			throw e;
		}
		
		return ssl_socket;
	}
}
