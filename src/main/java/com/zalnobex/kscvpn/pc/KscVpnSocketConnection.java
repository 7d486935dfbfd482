/*
 * Runs one end of a TLS tunnel session that carries tunnel-device traffic inside framed messages,
 * each a 4-byte header (type, zero, big-endian 16-bit size) followed by a body. On the client
 * side, connect opens the socket, and authentication sends credentials, reads the address
 * settings, opens the tun device and then starts this thread. On the server side, initSession
 * takes an accepted socket and run checks an incoming type 1 credential message against the
 * context's auth table before it opens the device. In both roles run is the single receive loop:
 * it passes type 16 payloads to the tun device, answers echoes, and on exit tears down scripts,
 * routes, socket and device. Timing fields shared with sendEcho and isTimeout form the keepalive
 * logic.
 */
package com.zalnobex.kscvpn.pc;

import com.zalnobex.kscvpn.KscVpn;
import com.zalnobex.kscvpn.VpnException;
import com.zalnobex.kserver.ssl.SSLKeyManager;
import com.zalnobex.kserver.ssl.SSLAuthManager;
import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.Util;
import com.fenvavio.lib.log.Klog;
import com.fenvavio.lib.net.KNetUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Message types used below: 1 credentials, 2 auth accepted with settings, 3 error, 4 echo request,
 * 5 echo reply, 6 end of session, 16 tunnel payload.
 */
public class KscVpnSocketConnection extends Thread {

	// HEADER 
	//  |0:type|1:0|2:size(2byte)|4:data

	private static final String LF = new String(new byte[] { 0x0A });

	private static final Pattern ADDRESS_PATTERN = Pattern.compile("[0-9A-Fa-f:.]+(/[0-9]{1,3})?");
	
	/**
	 * Null until connect or initSession sets it, and reset to null by close, which also makes
	 * isConnected return false.
	 */
	private SSLSocket socket = null;
	/**
	 * Peer's real address as seen on the socket; it goes into host routes and script arguments.
	 */
	private String remote_global_address = "";
	private String device_id = "";
	/**
	 * Tunnel address of the peer; on the client auth sets it from the server's "gateway" value.
	 */
	private String remote_address = "";
	/**
	 * Tunnel address of this end; on the client auth sets it from the server's "address" value.
	 */
	private String local_address = "";
	private String network_prefix = "24";
	/**
	 * Only auth sets this, so on the server side it stays empty.
	 */
	private String network_address = "";
	
	private String user = "";
	/**
	 * Stays 0 until authentication completes, and sendEcho treats 0 as "not yet connected" and
	 * sends nothing.
	 */
	private long connected_time = 0;
	private long send_echo_time = 0;
	/**
	 * Only received type 4 echoes and successful authentication refresh this; data packets and
	 * echo replies do not, so isTimeout measures time since the last echo request from the peer.
	 */
	private long receive_echo_time = 0;
	/**
	 * Comma-separated network list from the server, used only by addRoute on the client.
	 */
	private String route = "";

	private KscVpnTun tun = new KscVpnTun();
	/**
	 * Holds the "delete" form of each route command that succeeded, so deleteRoute undoes only
	 * what was actually added.
	 */
	private List<String> delete_route = new ArrayList<String>();
	
	public KscVpnSocketConnection() {
	}
	
	/**
	 * Server-side setup: the caller supplies the accepted socket and the tunnel addresses, and
	 * start must be called afterwards to run the receive loop.
	 */
	public void initSession(SSLSocket socket, String device_id, String remote_address, String local_address,
			String network_prefix) throws VpnException {
		
		this.socket  = socket;
		this.device_id = device_id;
		this.remote_address = remote_address;
		this.local_address = local_address;
		this.network_prefix = network_prefix;
		
		remote_global_address = socket.getInetAddress().getHostAddress();
		Klog.out(2, String.format("KscVpnSocketConnection init id:%s remote:%s vpn:%s/%s-%s",
														device_id, remote_global_address,
														remote_address, network_prefix, local_address ));
	}
	
	/**
	 * Client-side setup: builds a TLS context whose key and trust managers both come from the
	 * given keystore and opens the socket; any failure is wrapped as VpnException 101.
	 */
	public void connect(String address, int port, KeyStore keystore) throws VpnException {

		try {
			SSLContext sslcontext = null;
			TrustManager[] tm = null;
			KeyManager[] km = null;

			// 証明書とPRIVATEKEYを設定
			km = new KeyManager[] { new SSLKeyManager(keystore) };
			tm = new TrustManager[] { new SSLAuthManager(keystore) };
			// コンテキスト生成
			String ssltype = "TLS";
			sslcontext = SSLContext.getInstance(ssltype);
			sslcontext.init(km, tm, null);
			// コンテキストからファクトリ生成
			SSLSocketFactory ssf = sslcontext.getSocketFactory();
			// ソケット生成
			socket = (SSLSocket) ssf.createSocket(address, port);
			// クライアントとして使用
			socket.setUseClientMode(true);
			// クライアント認証を求める
			socket.setNeedClientAuth(true);
			// The echo timeout in seconds also becomes the socket read timeout, so a silent peer
			// makes a blocking read fail after that many seconds; with 30 s the value is 30000 ms.
			int timeout = KscVpn.getContext().getEcho_timeout() * 1000;
			remote_global_address = socket.getInetAddress().getHostAddress();
			Klog.out(2, String.format("KscVpnSocketConnection connect type:%s local:%d remote:%s:%d timeout:%d",
					ssltype, socket.getLocalPort(), remote_global_address
					, socket.getPort(), timeout));
			socket.setSoTimeout(timeout);
			socket.setTcpNoDelay(true);

		} catch (Exception e) {
			throw new VpnException(101, e); 
		}
		return;
	}

	/**
	 * auth must succeed before start is reached, because auth throws on any failure and the
	 * receive thread is then never started.
	 */
	public void authentication(String user, String password) throws VpnException {
		auth(user, password);	// user authentication
		// client 
		start();		// thread start
	}
	
	/**
	 * Sends a type 1 message of "user=" and "pass=" lines and expects a type 2 reply whose body is
	 * parsed as key=value settings.
	 */
	private void auth(String user, String password) throws VpnException {
		if( socket == null || socket.isClosed()) {
			throw new VpnException(102, "サーバーへ接続されていません。" ); 
		}
		byte[] rbuf = null;
		this.user = user;
		// auth parameter
		StringBuffer sb = new StringBuffer();
		sb.append("user=" + user + LF);
		sb.append("pass=" + password + LF);
		byte[] b = sb.toString().getBytes();
		byte[] h = genHeader((byte) 1, b.length);
		try {
			write(h, b);
			// Looks at up to two headers, so one echo request arriving ahead of the reply is
			// logged and skipped.
			for(int i = 0 ;i < 2 ; i++ ) {
				Klog.out(2, String.format("KscVpnSocketConnection auth header:%s user:%s", dumpHeader(h), user));
				int len = read(h, 0, h.length);
				if( len < h.length ) {
					throw new VpnException(103, "応答ヘッダが不正です。" + dumpHeader(h));
				}
				// For a rejection the error body is read off the stream before the exception is
				// thrown.
				if( h[0] == 3 ) {
					int size = getSize(h);
					rbuf = new byte[size];
					read(rbuf, 0, size);
					throw new VpnException(104, "認証エラーです。" + dumpHeader(h) );
				}
				if( h[0] == 2) {
					break;
				}
				if( h[0] == 4 ) {
					// receive keepalive packet
					Klog.out(1, "header type echo, read next message. " + dumpHeader(h));
				} else {
					throw new VpnException(105, "応答タイプが不正です。" + dumpHeader(h));
				}
			}
			// On a type 2 reply the body must arrive in full; a short read caused by end of stream
			// is rejected with code 106.
			int size = getSize(h);
			rbuf = new byte[size];
			int rsize = read(rbuf, 0, size);
			if( rsize < size ) {
				throw new VpnException(106, "データサイズが不正です。" + dumpHeader(h) );
			}
			String str = new String(rbuf, 0, rbuf.length);
			Klog.out(2, "auth successful. " + dumpHeader(h) + "\n" + str);
			KConfig res = new KConfig();
			res.parse(str);
			
			// get auth result parameter
			String address = res.getParameter("address");
			if( address == null ) {
				throw new VpnException(106, "パラメータが不正です。" + str);
			}
			String[] cols = address.split("/");
			if( cols.length < 2 || ! isAddress(cols[0]) || ! cols[1].matches("[0-9]{1,3}") ) {
				throw new VpnException(106, "パラメータが不正です。" + str);
			}
			String gateway = res.getParameter("gateway");
			if( gateway == null || ! isAddress(gateway) ) {
				throw new VpnException(106, "パラメータが不正です。" + str);
			}
			remote_address = gateway;
			local_address  = cols[0];
			network_prefix = cols[1];
			// The network address is taken as one below the gateway's numeric value, so it relies
			// on the server handing out a gateway one above the network address.
			long net = KNetUtil.InetAddressTolong(InetAddress.getByName(gateway)) - 1;
			network_address = KNetUtil.longAddressToString(net);
			KscVpn.getContext().setMtu(res.getParameterInt("mtu",KscVpn.getContext().getMtu()));
			KscVpn.getContext().setEcho_interval(res.getParameterInt("echo_interval",KscVpn.getContext().getEcho_interval()));
			// The key must be spelled the same as the one sendAuthOK writes, or the local timeout
			// is left unchanged.
			KscVpn.getContext().setEcho_timeout(res.getParameterInt("echo_timenout",KscVpn.getContext().getEcho_timeout()));
			KscVpn.getContext().setDns(res.getParameter("dns", ""));
			KscVpn.getContext().setDomain(res.getParameter("domain", ""));
			route = res.getParameter("route",  "");

			receive_echo_time = new Date().getTime();
			
			// The tun device name comes from the "dev" parameter, with "ktun0001" when it is not
			// set.
			device_id = KscVpn.getContext().getParameter("dev", "ktun0001");
			tun.open(this, device_id, remote_address, local_address, KscVpn.getContext().getMtu());
			tun.start();

			// wait dev added
			Thread.sleep(2000);
			// Both timers start only after the 2-second wait for the device, so echo checks do not
			// count the setup time.
			connected_time = new Date().getTime();
			receive_echo_time = connected_time;
			Klog.out(2, String.format("KscVpnSocketConnection auth id:%s user:%s remote:%s vpn:%s/%s %s-%s",
							device_id, user, remote_global_address, network_address, network_prefix ,
							remote_address, local_address ));
			KscVpn.getContext().clientinfo();
		} catch (Exception e) {
			throw new VpnException(101, e);
		}
	}
	
	/**
	 * Returns false after close, because close sets the socket to null.
	 */
	public boolean isConnected() {
		if( socket == null ) return false;
		return socket.isConnected();
	}
	
	@Override 
	public void run() {

		// Shared by both roles: on the client auth has already run, and on the server type 1
		// messages are handled inside this loop.
		KscVpnContext context = KscVpn.getContext();

		try {
			byte[] h = new byte[4];
			byte[] b = new byte[1024*8];
			int len = -1;
			Klog.out(2, String.format("KscVpnSocketConnection new session remote:%s %s-%s",
										remote_global_address, remote_address, local_address));
			// add route
			addRoute();
			//
			// receive loop
			//
			while(( len = read(h, 0, h.length)) != -1 ) {
				// read returns -1 on end of stream, which ends the while condition; a read timeout
				// or socket error throws instead and reaches the catch blocks.
				int size = getSize(h);

				// The body is always read into b before the type is checked, so every message
				// leaves the stream at the next header.
				len = read(b, 0, size);
				if( h[0] == 16 ) {
					tun.write(b, len);
					continue;
				}
				// An echo request refreshes the receive timer and is answered with type 5 carrying
				// the same payload; h is reused because the next read overwrites it.
				if( h[0] == 4) {
					// receive keepalive packet
					receive_echo_time = new Date().getTime();
					// send reply packet, with the request's data
					h = genHeader((byte) 5, len);
					write(h, b, len);
					continue;
				}
				// Echo replies are consumed but do not refresh receive_echo_time.
				if( h[0] == 5 ) {
					// receive keepalive reply packet
					continue;
				}
				Klog.out(2, String.format("KscVpnSocketConnection receive data. remote:%s header:%s", 
						remote_address, dumpHeader(h)));
				// A type 6 end message stops the loop normally and goes straight to the cleanup in
				// finally.
				if( h[0] == 6 ) {
					Klog.out(2, String.format("KscVpnSocketConnection receive end. remote:%s", 
							remote_address));
					break;
				}
				// Server-side authentication: the body is "key=value" lines split on LF, and on
				// success the device is opened and the connect script runs.
				if( h[0] == 1 ) {
					String s = new String(b, 0, len, "utf8");
					KConfig c = new KConfig();
					c.parse(s, LF);
					Klog.out(2, String.format("KscVpnSocketConnection remote:%s user:%s", remote_global_address,
							c.getParameter("user")));
					String user = c.getParameter("user");
					String pass = c.getParameter("pass");
					// Each failure sends a type 3 error with code 101 and keeps the loop running,
					// so the client may retry on the same connection.
					if( user == null || user.length() == 0 ) {
						sendError("101", String.format("認証エラー[1] user:%s", user));
						continue;
					}
					String auth_pass = context.getAuth().getParameter(user);
					if( auth_pass == null ) {
						sendError("101", String.format("認証エラー[2] user:%s", user));
						continue;
					}
					if( pass == null || pass.length() == 0 ) {
						sendError("101", String.format("認証エラー[3] user:%s", user));
						continue;
					}
					if( ! pass.equals(auth_pass)) {
						sendError("101", String.format("認証エラー[4] user:%s", user));
						continue;
					}
					// Stored before the script runs so that action_connect and action_disconnect
					// pass this user as an argument.
					this.user = user;		// set user
					sendAuthOK();
					tun.open(this, device_id, remote_address, local_address, context.getMtu());
					tun.start();
					// wait dev added
					Thread.sleep(2000);
					connected_time = new Date().getTime();
					receive_echo_time = connected_time;
					
					// execute action
					action_connect();
					
					continue;
				}
			}
		} catch (VpnException e) {
			Klog.out(1, String.format("KscVpnSocketConnection VpnException address:%s message:%s",
														remote_address, e.getVpnMessage()));
			Klog.out(0, e);
		} catch (Exception e) {
			Klog.out(1, String.format("KscVpnSocketConnection Exception address:%s message:%s",
														remote_address, e.getMessage()));
			Klog.out(0, e);
		} finally {
			// Cleanup order: the disconnect script runs while the addresses are still set, routes
			// are removed, then the socket is closed with an end message, and the device is closed
			// last.
			action_disconnect();
			// delete added routing
			deleteRoute();
			close();
			tun.close();
		}
	}
	
	private void action_connect() {
		String script = KscVpn.getContext().getParameter("action_connect");
		action_exec(script);
	}
	
	private void action_disconnect() {
		String script = KscVpn.getContext().getParameter("action_disconnect");
		action_exec(script);
	}
	
	/**
	 * Runs the script with six space-separated arguments: global address, local tunnel address,
	 * prefix, remote tunnel address, user and device; failures are only logged.
	 */
	private void action_exec(String script) {
		if( script == null || script.length() == 0) return;
		File f = new File(script); 
		// A missing file is only logged; execution is still attempted and its failure is caught
		// below.
		if( f.exists() == false) {
			Klog.out(1, String.format("KscVpnSocketConnection script file not found. script:%s", script));
		}
		String cmd = String.format("%s %s %s %s %s %s %s", script, 
									remote_global_address,
									local_address,
									network_prefix,
									remote_address,
									user,
									device_id
									);
		try {
			Process p = Util.execute(cmd);
			
			// Blocks the receive thread until the script exits; a nonzero status is logged as an
			// error.
			int status = p.waitFor();
			if( status != 0 ) {
				throw new Exception(String.format("status(%d)", status));
			}
			Klog.out(2, String.format("KscVpnSocketConnection action_exec successful. cmd:%s", cmd));
		} catch( Exception e) {
			Klog.out(1, String.format("KscVpnSocketConnection action_exec error. script:%s %s", cmd, e.getMessage()));
		}
	}
	
	private void addRoute() {
		// An empty route string splits into one empty entry, which passes this check and is then
		// skipped by isAddress in the loop below.
		String[] network = route.split(",");
		if( network == null || network.length == 0) {
			return;
		}

		// clientのみ実行する
		if( KscVpn.getContext().isSpecified("client") == false ) {
			return;
		}
		// Routes are added only when "client" is specified and "noroute" is not.
		if( KscVpn.getContext().isSpecified("noroute") == true ) {
			return;
		}

		// remote_global_addressまではlocalコネクション
		String gw = getNetworkGateway();
		// Pins the server's real address to the current default gateway with a /32 host route, so
		// the TLS connection keeps using the physical link once other routes change.
		String cmd = String.format("/sbin/route add %s/32 gw %s", remote_global_address, gw);
		try {
			Process p = Util.execute(cmd);
			
			int status = p.waitFor();
			if( status != 0 ) {
				throw new Exception(String.format("status(%d)", status));
			}
			// Only successful commands are recorded, each as the same command with "add" replaced
			// by "delete".
			delete_route.add(cmd.replaceAll("add", "delete"));
			Klog.out(2, String.format("KscVpnSocketConnection routeAdd successful. cmd:%s", cmd));
		} catch (Exception e) {
			Klog.out(1, String.format("KscVpnSocketConnection routeAdd error. cmd:%ss %s", cmd,  e.getMessage()));
		}

		// Adds the tunnel network through the same physical gateway, using network_address and
		// network_prefix worked out in auth.
		cmd = String.format("/sbin/route add %s/%s gw %s", network_address, network_prefix, gw);
		try {
			Process p = Util.execute(cmd);
			
			int status = p.waitFor();
			if( status != 0 ) {
				throw new Exception(String.format("status(%d)", status));
			}
			delete_route.add(cmd.replaceAll("add", "delete"));
			Klog.out(2, String.format("KscVpnSocketConnection routeAdd successful. cmd:%s", cmd));
		} catch (Exception e) {
			Klog.out(1, String.format("KscVpnSocketConnection routeAdd error. cmd:%ss %s", cmd,  e.getMessage()));
		}
		for( int i = 0 ; i < network.length ; i++ ) {
			// Each listed network is routed through the peer's tunnel address; entries or a
			// gateway that fail the address pattern are skipped with a log line.
			if( ! isAddress(network[i]) || ! isAddress(remote_address) ) {
				Klog.out(1, String.format("KscVpnSocketConnection routeAdd invalid route:%s gw:%s", network[i], remote_address));
				continue;
			}
			cmd = String.format("/sbin/route add -net %s gw %s", network[i], remote_address);
			try {
				Process p = Util.execute(cmd);
				
				int status = p.waitFor();
				if( status != 0 ) {
					throw new Exception(String.format("status(%d)", status));
				}
				delete_route.add(cmd.replaceAll("add", "delete"));
				Klog.out(2, String.format("KscVpnSocketConnection routeAdd successful. cmd:%s", cmd));
			} catch (Exception e) {
				Klog.out(1, String.format("KscVpnSocketConnection routeAdd error. cmd:%s %s", cmd,  e.getMessage()));
			}
		}
	}
	
	/**
	 * Each recorded command runs once, even if an earlier one fails.
	 */
	private void deleteRoute() {
		for( String cmd : delete_route ) {
			try {
				Process p = Util.execute(cmd);
				int status = p.waitFor();
				if( status != 0 ) {
					throw new Exception(String.format("status(%d)", status));
				}
				Klog.out(2, String.format("KscVpnSocketConnection deleteRoute successful. cmd:%s", cmd));
			} catch (Exception e) {
				Klog.out(1, String.format("KscVpnSocketConnection deleteRoute error. cmd:%s %s", cmd,  e.getMessage()));
			}
		}
	}
	
	/**
	 * Finds the default gateway in "route -n" output, or returns an empty string if no line
	 * matches.
	 */
	private String getNetworkGateway() {
		String gw = "";
		List<String> routing = routing();
		for (String line : routing ) {
			String[] cols = line.split(" ");
			int cnt = 0;
			// default route line: the second non-empty column is the gateway
			for( int i = 0 ; i < cols.length ; i++ ) {
				if( i == 0 && ! "0.0.0.0".equals(cols[i]) ) break;
				if( cols[i].length() > 0 ) {
					cnt++;
				}
				if( cnt == 2 ) {
					gw = cols[i];
					Klog.out(2, String.format("KscVpnSocketConnection getNetworkGateway successful. address:%s", gw));
					return gw;
				}
			}
		}
		return gw;
	}
	
	/**
	 * Returns the output lines of "route -n", or an empty list if the command fails or exits
	 * nonzero.
	 */
	private List<String> routing() {
		List<String> routing = new ArrayList<String>();
		InputStream is = null;
		try {
			Process p = Util.execute("/sbin/route -n");
			// The exit status is checked before the output is read, so a nonzero status discards
			// the output entirely.
			int status = p.waitFor();
			if( status != 0 ) {
				throw new Exception(String.format("status(%d)", status));
			}
			is = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while( (line = br.readLine()) != null) {
				routing.add(line);
				Klog.out(2, String.format("KscVpnSocketConnection routing %s", line));
			}
		} catch (Exception e) {
			Klog.out(1, String.format("KscVpnSocketConnection routing error. %s", e.getMessage()));
		}
		return routing;
	}
	
	/**
	 * The error body is "code=..." and "error_info=..." lines, in the format that auth reads from
	 * a type 3 message.
	 */
	private void sendError(String code, String message) throws VpnException {
		String str = String.format("code=%s%serror_info=%s", code, LF, message);
		byte[] buf = str.getBytes();
		byte[] h = genHeader((byte) 3, buf.length);
		Klog.out(1, String.format("KscVpnSocketConnection sendError header:%s response:%s", 
								Util.byteToFormatHexString(h, h.length), str));
		write(h, buf);
	}
	
	/**
	 * Builds the type 2 reply that auth parses: the client's address and prefix, timing values,
	 * optional dns, domain and route, and this end's address as "gateway".
	 */
	private void sendAuthOK() throws VpnException {
		String str = "address=" + remote_address + "/" + network_prefix + LF
						+ "mtu=" + KscVpn.getContext().getMtu() + LF
						+ "echo_interval=" + KscVpn.getContext().getEcho_interval() + LF
						+ "echo_timenout=" + KscVpn.getContext().getEcho_timeout() + LF
						;
		if( KscVpn.getContext().getParameter("dns") != null ) {
			str += "dns=" + KscVpn.getContext().getParameter("dns") + LF;
		}
		if( KscVpn.getContext().getParameter("domain") != null ) {
			str += "domain=" + KscVpn.getContext().getParameter("domain") + LF;
		}
		if( KscVpn.getContext().getParameter("route") != null ) {
			str += "route=" + KscVpn.getContext().getParameter("route") + LF;
		}
		// The server's own tunnel address becomes the client's remote_address.
		str += "gateway=" + local_address + LF;
		
		try {
			byte[] buf = str.getBytes("utf8");
			byte[] h = genHeader((byte) 2, buf.length);
			write(h, buf);
			Klog.out(2, String.format("KscVpnSocketConnection sendAuthOK successful header:%s response:%s"
												,Util.byteToFormatHexString(h, h.length), str));
		} catch( Exception e) {
			Klog.out(1, String.format("KscVpnSocketConnection sendAuthOK Exception local(%s:%s)-remote(%s) %s",
								device_id, local_address, remote_address, e.getMessage()));
			Klog.out(0, e);
			throw new VpnException(523, e);
		}
	}

	/**
	 * A header-only message with size 0 tells the peer's run loop to stop.
	 */
	public void sendEnd() throws VpnException {
		byte[] h = genHeader((byte) 6, 0);
		write(h, null);
	}

	/**
	 * Wraps a tunnel payload of len bytes as type 16; len must fit in 16 bits, because genHeader
	 * keeps only the low two bytes.
	 */
	public void sendData(byte[] buf, int len) throws VpnException {
		byte[] h = genHeader((byte) 16, len);
		write(h, buf, len);
	}

	/**
	 * A null body is sent as header only.
	 */
	private void write(byte[] h, byte[] b) throws VpnException {
		if( b == null ) {
			write(h, b, 0);
		} else {
			write(h, b, b.length);
		}
	}

	/**
	 * Meant to be called repeatedly; it does nothing before authentication or during the first
	 * echo interval, then throws if the timeout has passed and otherwise sends at most one echo
	 * per interval.
	 */
	public void sendEcho() throws VpnException {
		if( connected_time == 0 ) return;
		long now = new Date().getTime();
		// Example with interval 10 and timeout 30: a call 5 s after connecting returns at once,
		// while a call 12 s after connecting goes on to the timeout check.
		if( now - connected_time <= KscVpn.getContext().getEcho_interval() * 1000 ) return;

		if( isTimeout() ) {
			throw new VpnException(107, "vpn timeout.");
		}
		
		try {
			// send check keep alive
			if( new Date().getTime() - send_echo_time <= KscVpn.getContext().getEcho_interval() * 1000) return;
			byte[] h = genHeader((byte) 4, 0);
			write(h, null, 0);
			// send time
			send_echo_time = new Date().getTime();
		} catch(Exception e) {
			throw new VpnException(101, e);
		}
	}
	
	/**
	 * True once more than echo_timeout seconds have passed since the last received echo request or
	 * authentication.
	 */
	public boolean isTimeout() {
		Date now = new Date();
		if( now.getTime() - receive_echo_time <= KscVpn.getContext().getEcho_timeout() * 1000 ) return false;
		Klog.out(1, String.format("KscVpnSocketConnection session timeout. local(%s:%s)-remote(%s)"
											+" receive_echo:%s(%d) now:%s(%d) tuimeout:%d"
											, device_id, local_address, remote_address
											, Util.dateTimeString(new Date(receive_echo_time)), receive_echo_time
											, Util.dateTimeString(now), now.getTime()
											, KscVpn.getContext().getEcho_timeout() ));
		return true;
	}
	
	/**
	 * Writes the header and the body as separate writes, then flushes; a null socket is logged and
	 * silently skipped instead of raising an error.
	 */
	private void write(byte[] h, byte[] b, int len) throws VpnException {
		try {
			// Covers writes made after close has cleared the socket, for example from sendData.
			if( socket == null ) {
				Klog.out(1, String.format("KscVpnSocketConnection write error local(%s:%s)-remote(%s) len:%d socket is null."
								, device_id, local_address, remote_address, len));
				return;
			}
			socket.getOutputStream().write(h);
			// The body is written only when the array is non-empty, and only its first len bytes
			// are sent.
			if( b != null && b.length > 0 ) {
				socket.getOutputStream().write(b, 0, len);
			}
			socket.getOutputStream().flush();
		} catch (Exception e) {
			dump(h, h.length);
			Klog.out(1, String.format("KscVpnSocketConnection write error local(%s:%s)-remote(%s) len:%d %s"
					, device_id, local_address, remote_address, len, e.getMessage()));
			Klog.out(0, e);
			throw new VpnException(522, e);
		}
	}
	
	/**
	 * Loops until exactly size bytes have been read, since a single stream read may return fewer;
	 * a size of 0 returns 0 without touching the stream.
	 */
	private int read(byte[] buf, int offset, int size ) throws VpnException {
		int rsize = 0;
		int len = 0;
		try {
			while( rsize < size ) {
				len = socket.getInputStream().read(buf, offset + rsize, size - rsize );
				Klog.out(3, "read server size:" + len);
				// End of stream returns -1 even when part of the buffer has already been filled,
				// so callers cannot tell a partial read from an empty one.
				if( len == -1 ) {
					Klog.out(1, String.format("KscVpnSocketConnection read error(-1) local(%s:%s)-remote(%s) osffset:%d size:%d rsize:%d"
							, device_id, local_address, remote_address, offset, size, rsize));
					return len;
				}
				rsize += len;
			}
		} catch(SocketException e) {
			Klog.out(1, String.format("KscVpnSocketConnection read SocketException local(%s:%s)-remote(%s) osffset:%d size:%d rsize:%d %s"
								, device_id, local_address, remote_address, offset, size, rsize, e.getMessage()));
			// A read timeout is not a SocketException, so it is reported through the generic
			// branch as code 524.
			throw new VpnException(525, e); 
		} catch( Exception e) {
			Klog.out(1, String.format("KscVpnSocketConnection read Exception local(%s:%s)-remote(%s) osffset:%d size:%d rsize:%d %s"
								, device_id, local_address, remote_address, offset, size, rsize, e.getMessage()));
			Klog.out(0, e);
			throw new VpnException(524, e);
		}
		return rsize;
	}

	/**
	 * Example: type 16 with size 1500 gives bytes 0x10, 0x00, 0x05, 0xDC.
	 */
	private byte[] genHeader(byte type, int size) {
		byte[] h = new byte[4];
		h[0] = type;
		h[1] = 0;
		// Only the low 16 bits of size survive, so sizes above 65535 wrap around.
		h[2] = (byte)(size >> 8);
		h[3] = (byte)(size);
		return h;
	}
	
	/**
	 * Header bytes are signed, so negative values are shifted up by 256: 0x05 and 0xDC (-36 as a
	 * byte, 220 after the shift) give 5*256+220 = 1500.
	 */
	private int getSize(byte[] h) {
		int s1 = h[2];
		if( s1 < 0 ) {
			s1 = s1 + 256;
		}
		int s2 = h[3];
		if( s2 < 0 ) {
			s2 = s2 + 256;
		}
		return (s1 << 8) + s2;
	}

	/**
	 * Sends an end message on a best-effort basis, ignoring failures, closes the socket, and
	 * always removes this session from the context's manager, even when the socket is already
	 * null.
	 */
	public void close() {
		if( socket != null ) {
			try {
				sendEnd();
			} catch (VpnException e) {
				e.getMessage();
			}
			try {
				socket.close();
			} catch( Exception e ) {
			}
			Klog.out(2, String.format("KscVpnSocketConnection close local(%s:%s)-remote(%s)", device_id, local_address, remote_address));
		}
		// Runs even when the socket was already null, so a second call still tries to remove the
		// session.
		KscVpn.getContext().getManager().removeSession(this);
		socket = null;
	}
	
	public String getDevice_id() {
		return device_id;
	}
	
	private String dumpHeader(byte[] h) {
		return Util.byteToFormatHexString(h, h.length);
	}

	/**
	 * Null-safe wrapper around ADDRESS_PATTERN, used for gateway, auth address and route entries.
	 */
	private static boolean isAddress(String s) {
		return s != null && ADDRESS_PATTERN.matcher(s).matches();
	}
	
	public String getInfo() {
		return String.format("device=%s, address=%s remote=%s, local=%s/%s connected=%s(%d), send_echo_time=%s(%d), receive_echo_time=%s(%d)\n",
				device_id, remote_global_address, remote_address, local_address, network_prefix, Util.dateTimeString(new Date(connected_time)), connected_time
				, Util.dateTimeString(new Date(send_echo_time)), send_echo_time
				, Util.dateTimeString(new Date(receive_echo_time)), receive_echo_time );
	}
	
	/**
	 * Hex dump to standard output, 32 bytes per row, each row prefixed with its offset.
	 */
	public static void dump(byte[] buf, int bytes) {
		int WIDTH = 32;
		int i = 0;
		try {
			for (i=0; i<bytes; i++) {
				if (i%WIDTH == 0) { System.out.print(String.format("%6d: ",i)); }
				System.out.print(String.format("%02x ", buf[i]));
				// After each full row the same 32 bytes are printed as UTF-8 text; a partial last
				// row gets only a newline.
				if ((i+1)%WIDTH == 0) { System.out.println(String.format(": %s", new String(buf, (i+1)-WIDTH, WIDTH, "utf8")));}
			}
			if (i%WIDTH != 0) { System.out.println(""); }
		} catch( Exception e ) {
			Klog.out(1, String.format("KscVpnSocketConnection dump error %s", e.getMessage()));
		}
	}
}
