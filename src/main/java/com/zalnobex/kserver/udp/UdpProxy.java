/*
 * Starts a UDP forwarding proxy from command-line settings: it sets up logging from the log_
 * parameters, then gives a UdpProxyForwarder the listening address and port, the forward target
 * and the log format code. The forwarder's thread keeps the process running after main returns.
 */
package com.zalnobex.kserver.udp;

import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;

public class UdpProxy {

	public static void main(String[] args) throws Exception {
		
		KConfig config = new KConfig();
		config.setStartArgs(args);
		
		String log_level = config.getParameter("log_level", "info");
		String log_path = config.getParameter("log_path", ".");
		String log_fileid = config.getParameter("log_fileid", "udp_proxy_%s.log");
		boolean log_console = config.isSpecified("log_console");
		
		
		DefaultKlogAction action = new DefaultKlogAction();
		
		if ( log_path != null ){
			action.setLogLevel(log_level, log_path, log_fileid, log_console);
		}else{
			action.setLevel(log_level);
		}
		
		Klog.setEncode(false);
		Klog.setAction(action);
		
		String address = config.getParameter("address", "0.0.0.0");
		int port = config.getParameterInt("port", 1701);
		String forward_address = config.getParameter("forward_address", "203.0.113.10");
		int forward_port = config.getParameterInt("forward_port", 1701);
		// outtype picks what each relayed packet logs: 1 the payload as text, 2 as hex, 3 only its
		// size.
		int outtype = config.getParameterInt("outtype", 1);
	
		UdpProxyForwarder forwarder = new UdpProxyForwarder();		
		forwarder.start(address, port, forward_address, forward_port, outtype);
	}

}
