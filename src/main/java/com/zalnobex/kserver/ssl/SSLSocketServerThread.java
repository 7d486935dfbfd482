/*
 * Runs an SSL listening socket on its own thread and starts a new connection thread for each
 * client it accepts. init builds the context and server socket from one key store and reads
 * protocol and client_auth, so setProtocol and setClient_auth must be called before init to apply
 * there. run loops on accept until term clears loop and closes the server socket, which makes a
 * blocked accept fail and the loop end. action creates the connection thread by reflection from a
 * class name.
 */
package com.zalnobex.kserver.ssl;

import com.zalnobex.kserver.tcp.SocketConnectionThread;
import com.fenvavio.lib.log.Klog;

import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * @brief K Server에서 진행되는 SSL 연결을 처리할 Thread
 */
public class SSLSocketServerThread extends Thread
{
	private String			  server_name;
	private SSLServerSocket   server_socket;
	/**
	 * Fully qualified name of a SocketConnectionThread subclass with a public no-argument
	 * constructor; one instance is made per accepted socket.
	 */
	private String            connection_thread_classname;

	private boolean loop;
	/**
	 * Set only when run begins and never cleared, so it stays true after the server stops.
	 */
	private boolean started = false; // 서버 시작 유무 판단
	
	private boolean client_auth = false;
	private String protocol = "SSL";
    
    public void init(String connection_thread_classname, String server_name, int port, String listening_address, KeyStore sslkeystore)
    throws Exception {
  	    SSLContext			sslcontext		 = null;
  	    SSLServerSocketFactory  sslsocketfactory = null;
  	    TrustManager[]		tm				 = null;
  	    KeyManager[]		km				 = null;
        InetAddress         ia;

        this.connection_thread_classname = connection_thread_classname;
        this.server_name = server_name;
        
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
	    kmf.init(sslkeystore, "".toCharArray());
	    km = kmf.getKeyManagers();
		
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(sslkeystore);
        tm = tmf.getTrustManagers();	 

	    sslcontext = SSLContext.getInstance(protocol);
	    sslcontext.init(km, tm, null);
	    
	    sslsocketfactory = sslcontext.getServerSocketFactory();
	    
        if (listening_address != null)
        {
            ia = InetAddress.getByName(listening_address);
            // A backlog of -1 lets the socket use its default queue length.
            server_socket = (SSLServerSocket)sslsocketfactory.createServerSocket(port, -1, ia);
        }
        else
        {
            server_socket = (SSLServerSocket)sslsocketfactory.createServerSocket(port);
        }

	    server_socket.setNeedClientAuth(client_auth);
    }
	    

	@Override
	public void run() {
		try {

			Klog.out(2, "SSL server("+server_name+" " + server_socket.getInetAddress() + ":" + server_socket.getLocalPort() + ") start.");
			
    		loop = true;
    		
    		started = true;
    		
    		while(loop) {
                SSLSocket socket = null;
                try {
	                socket = (SSLSocket) server_socket.accept();

					if(client_auth) {
						// Applied per socket as well, so turning client_auth on after init still
						// affects later connections.
						socket.setNeedClientAuth(true);
					}
					
	                action(socket);
                } catch (InterruptedException e) {
                    loop = false;
                } catch (Exception e) {
				    // When term has closed the server socket, accept throws and lands here, and
				    // the loop stops because loop is already false. For any other failure the
				    // accepted socket is closed and listening continues.
				    Klog.out(1, "SSL server session failed. " + e.getMessage());
                    if(socket != null)
                    	try {
							socket.close();
						} catch (Exception e1) {
						}
                }
            }

            // term has already closed the socket and set it to null.
            if(server_socket != null)
                server_socket.close();
		    
		    Klog.out(2, "SSL server [" + server_name + "] : end.");

        } catch (Exception e) {
        	Klog.out(1, "SSL server failed. " + e.getMessage());
        	Klog.out(3, e);
        } finally {
        	close();
        }   
    } // run()

    public void action(SSLSocket socket) throws Exception {
        // A class that cannot be loaded, instantiated or cast to SocketConnectionThread throws
        // here, and run then closes the accepted socket.
        SocketConnectionThread conn = (SocketConnectionThread)Class.forName(connection_thread_classname).newInstance();
        conn.init(socket);
        conn.start();
    }
    
	/**
	 * Clears loop before closing the socket, so the accept failure this causes ends run instead of
	 * leading to another accept.
	 */
	public void term() throws Exception {
	    loop = false;
	    if(server_socket != null) {
            try {
                server_socket.close();
            } catch (Exception e) {
            }
            server_socket = null;
	    }
	    
	    synchronized (this) {
	        try {
                interrupt();
            } catch (Exception e) {
                Klog.out(1, e.getMessage());
                Klog.out(3, e);
            }
        }
    }
	
	private void close() {
	    try {
	        if(server_socket != null)
	            server_socket.close();
        } catch (Exception e) {
        	Klog.out(1, e.getMessage());
        	Klog.out(3, e);
        }		
	}
	
	public boolean isStarted() {
		return this.started;
	}


	public void setClient_auth(boolean client_auth) {
		this.client_auth = client_auth;
	}


	public boolean isClient_auth() {
		return client_auth;
	}


	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}


	public String getProtocol() {
		return protocol;
	}
}
