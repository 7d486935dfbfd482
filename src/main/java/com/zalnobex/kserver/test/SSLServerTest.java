package com.zalnobex.kserver.test;

import com.zalnobex.kserver.ssl.SSLSocketServerThread;
import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

import java.security.KeyStore;

import com.fenvavio.ks.Cert;

public class SSLServerTest {

    public static void main(String[] args) throws Exception {
    	SSLSocketServerThread server = new SSLSocketServerThread();

        DefaultKlogAction log_action = new DefaultKlogAction();
        log_action.setLogLevel("info", ".", "log", true);
        Klog.setEncode(false);
        Klog.setAction(log_action);

        Cert ssl = new Cert();
        KeyStore ks  = ssl.read("server.p12", "");
        server.setClient_auth(false);
        
        KConfig config = new KConfig();
        config.setStartArgs(args);
        
        
        int port = config.getParameterInt("port", 8443); 
        // The handler class is given as a string, so renaming TcpIOSConn without changing this
        // text is not caught at compile time.
        server.init("com.zalnobex.kserver.test.TcpIOSConn", "SSL SERVER", port, "0.0.0.0", ks);
    	server.start();

	}

}
