/*
 * Opens one TLS client connection at a time. init builds a socket factory from a key store that
 * supplies both the client keys and the trusted certificates; execute then connects, completes the
 * handshake, passes the socket to action and closes it in every case. init must run before
 * execute, and action is an empty hook for subclasses.
 */
package com.zalnobex.kserver.ssl;

import com.fenvavio.lib.log.Klog;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketClient {
  private SSLSocketFactory sslsocketfactory;

  public void init(KeyStore sslkeystore) throws Exception {
    SSLContext sslcontext = null;
    TrustManager[] tm = null;
    KeyManager[] km = null;

    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    // Private keys in the key store must be protected by an empty password, or they cannot be
    // recovered.
    kmf.init(sslkeystore, "".toCharArray());
    km = kmf.getKeyManagers();

    TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
    tmf.init(sslkeystore);
    tm = tmf.getTrustManagers();
    
    sslcontext = SSLContext.getInstance("SSL");
    sslcontext.init(km, tm, null);
    
    sslsocketfactory = sslcontext.getSocketFactory();
  }

  public void execute(int port, String host) throws Exception {
    SSLSocket socket = null;

    try {

      socket = (SSLSocket) sslsocketfactory.createSocket(host, port);

      Klog.out(2, "CLIENT START[" + socket.getInetAddress() + ":" + socket.getLocalPort() + "]");

      socket.startHandshake();
      action(socket);

    } catch (Exception e) {
      // Errors from connecting, the handshake or action are logged here and not rethrown; only a
      // failing close in finally reaches the caller.
      Klog.out(1, e.getMessage());
      Klog.out(3, e);
    } finally {

      if (socket != null)
        socket.close();

      socket = null;
    }
  }

  public void action(SSLSocket socket) {
  }
}
