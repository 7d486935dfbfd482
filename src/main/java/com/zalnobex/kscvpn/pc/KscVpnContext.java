/*
 * Holds every runtime setting and the shared session manager, built on KConfig so command-line
 * arguments and the config file share one lookup. init must run before any getter is trusted. It
 * sets up logging under home, loads the config file, then fills either the server fields (network,
 * listen address, gateway, client address range, auth file) or the client fields (remote, login
 * user and password). The session manager calls loadAuth on each cycle, and the server reads the
 * resulting table through getAuth.
 */
package com.zalnobex.kscvpn.pc;

import com.zalnobex.kscvpn.VpnException;
import com.fenvavio.lib.KConfig;
import com.fenvavio.lib.Util;
import com.fenvavio.lib.log.DefaultKlogAction;
import com.fenvavio.lib.log.Klog;
import com.fenvavio.lib.net.KNetUtil;

import java.io.File;
import java.util.Date;

public class KscVpnContext extends KConfig {

	/**
	 * Only a default: the three paths below are derived from it at construction, and init derives
	 * them again from the home that was chosen.
	 */
	private String home_path = "/usr/local/kscvpn";
	private String config_name = home_path + "/kscvpn.conf";
	private String pkcs12 = home_path + "/server.p12";
	private String auth_name = home_path + "/auth.txt";
	private String listen_address = "0.0.0.0";
	private int listen_port = 8443;
	private int mtu = 1350;
	private int echo_interval = 10; // echo送信間隔(sec)
	private int echo_timeout = 60; // 相手が切断するタイムアウト(sec)
	private String vpn_network_address = null; // e.g. 172.31.0.0/24
	private String vpn_network_prefix = null;
	private String vpn_gateway_address = null; // e.g. 172.31.0.1
	/**
	 * Holds two values, the first and last client address as numbers; set only in server mode.
	 */
	private long[] vpn_client_range = null;    // e.g. 172.31.0.2-172.31.0.254
	private String remote_address; // クライアント側接続接続先
	private int remote_port = 8443;
	private int retry_interval = 30;
	private String dns = "";
	private String domain = "";
	private String route = "";
	private int man_port = 5301;
	/**
	 * Start value 0 makes the first loadAuth read the file. A missing file also reports 0, so no
	 * read happens and auth stays the empty table.
	 */
	private long auth_last_modified = 0;
	private KscVpnSessionManager manager = new KscVpnSessionManager();
	/**
	 * Replaced as a whole by loadAuth rather than edited in place.
	 */
	private KConfig auth = new KConfig();  

	public void init(String[] args) throws VpnException
	{
		try {
			// Must come first, because every getParameter below reads the arguments given here.
			setStartArgs(args);

			home_path = getParameter("home", home_path);
			File home = new File(home_path);
			// The home folder is created before logging is pointed at it, so log files can be
			// written there.
			home.mkdirs();
			Klog.setEncode(false);
			DefaultKlogAction a = new DefaultKlogAction();
			a.setLogLevel("info", home_path, "kscvpn-%s.log", isSpecified("console"));
			Klog.setAction(a);
			// config, pkcs12 and auth default to files in the home folder.
			config_name = getParameter("config", home_path + "/kscvpn.conf");
			// 設定ファイルのチェック
			if (!(new File(config_name)).exists()) {
				throw new VpnException(501, String.format("設定ファイル（%s）がありません。--config {設定ファイル}を設定してください。", config_name));
			}
			// After loading, getParameter sees keys from both the arguments and the file.
			if (!load("", config_name)) {
				throw new VpnException(502, String.format("設定ファイル（%s）の読み込みに失敗しました。", config_name));
			}
			pkcs12 = getParameter("pkcs12", home_path + "/server.p12");
			mtu = getParameterInt("mtu", mtu);
			echo_interval = getParameterInt("echo_interval", echo_interval);
			// The key read for the override is "echo_timenout", spelled as written here.
			echo_timeout = getParameterInt("echo_timenout", echo_timeout);
			retry_interval = getParameterInt("retry_interval", retry_interval);
			dns = getParameter("dns", "");
			domain =  getParameter("domain", "");
			route = getParameter("route", "");
			man_port =  getParameterInt("man_port", man_port);
			if (isSpecified("server")) {
				// サーバ情報
				vpn_network_address = getParameter("network");
				if (vpn_network_address == null) {
					throw new VpnException(503, String.format("network=172.31.0.0/24 を指定してください。"));
				}
				String listen = getParameter("listen");
				// Defaults are reset here so an unparsable listen value still leaves a usable
				// address and port.
				listen_address = "0.0.0.0";
				listen_port = 8443;
				if (listen != null) {
					try {
						String[] cols = listen.split(" ");
						listen_address = cols[0];
						listen_port = Integer.parseInt(cols[1]);
					} catch (Exception ignore) {}
				}
				vpn_gateway_address = KNetUtil.networkGateway(vpn_network_address);
				String[] cols = vpn_network_address.split("/");
				// Used when the network value has no "/": then cols has one element, cols[1]
				// throws, and the prefix stays "24".
				vpn_network_prefix = "24";
				try {
					vpn_network_prefix = cols[1];
				} catch (Exception ignore) {}
				vpn_client_range = KNetUtil.getFromToAddress(vpn_network_address);
				vpn_client_range[0] = vpn_client_range[0] + 2;
				vpn_client_range[1] = vpn_client_range[1] - 1;
				auth_name = getParameter("auth", home_path + "/auth.txt");

				serverinfo();
				// Must come after auth_name is set, so the first read uses the chosen file.
				loadAuth();
			} else {
				// クライアント情報
				String remote = getParameter("remote");
				if (remote == null) {
					throw new VpnException(504, String.format("remote=192.168.1.1 8443 を指定してください。"));
				}
				// remote is parsed the same way as listen: "host port", with 8443 kept if the port
				// cannot be read.
				remote_address = "0.0.0.0";
				remote_port = 8443;
				try {
					String[] cols = remote.split(" ");
					remote_address = cols[0];
					remote_port = Integer.parseInt(cols[1]);
				} catch (Exception ignore) {}
				String auth = getParameter("auth");
				if (auth == null) {
					throw new VpnException(504, String.format("auth={user} {pass} を指定してください。 %s", configInfo(",")));
				}
				try {
					String[] cols = auth.split(" ");
					// The login is stored back into the config so the client can read it with
					// getParameter("auth_user") and getParameter("auth_pass").
					put("auth_user", cols[0]);
					put("auth_pass", cols[1]);
					Klog.out(2, String.format("KscVpnServerContext set auth user:%s\n", getParameter("auth_user")));
				} catch (Exception e) {
					throw new VpnException(504, String.format("auth={user} {pass} の値が不正です"));
				}
				clientinfo();
			}
		} catch (Exception e) {
			// Failures from the steps above, including the numbered ones, are thrown again wrapped
			// under code 509.
			throw new VpnException(509, e);
		}
	}

	/*
	 * 認証ファイルの再読み込み（更新されている場合のみ）
	 */
	public void loadAuth() {
		File f = new File(auth_name);
		// Only an exact match of the timestamp skips the reload, so any change counts, even to an
		// older time.
		if (auth_last_modified == f.lastModified()) {
			return;
		}
		Klog.out(2, String.format("KscVpnServerContext %s was changed %s->%s", auth_name,
				Util.dateTimeFormatString(new Date(auth_last_modified)),
				Util.dateTimeFormatString(new Date(f.lastModified()))));
		auth_last_modified = f.lastModified();
		// The file is loaded into a fresh table, and auth is swapped only afterwards, so getAuth
		// does not return a table that is still being filled here.
		KConfig c = new KConfig();
		c.load("", auth_name);
		auth = c;
		Klog.out(2, String.format("KscVpnServerContext loadAuth %s", auth_name));
	}
	
	/**
	 * Logs a summary of the server settings. It needs vpn_client_range, so it is only meaningful
	 * after init has run in server mode.
	 */
	public void serverinfo() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("type:server\n"));
		sb.append(String.format("man_port%d\n", man_port));
		sb.append(String.format("listen:%s:%d\n", listen_address, listen_port));
		sb.append(String.format("vpn_gateway_address:%s\n", vpn_gateway_address));
		// Each end of the client range is shown both in dotted form and as the number used
		// internally.
		sb.append(String.format("vpn_client_address:%s(%d)-%s(%d)\n",
				KNetUtil.longAddressToString(vpn_client_range[0]), vpn_client_range[0],
				KNetUtil.longAddressToString(vpn_client_range[1]), vpn_client_range[1]));
		sb.append(String.format("home_path:%s\n", home_path));
		sb.append(String.format("config_name:%s\n", config_name));
		sb.append(String.format("pkcs12:%s\n", pkcs12));
		sb.append(String.format("echo_interval:%d\n", echo_interval));
		sb.append(String.format("echo_timenout:%d\n", echo_timeout));
		sb.append(String.format("mtu:%d\n", mtu));
		sb.append(String.format("dns:%s\n", dns));
		sb.append(String.format("domain:%s\n", domain));
		sb.append(String.format("route:%s\n", route));
		// The summary ends with a dump of the merged configuration.
		sb.append(String.format("config\n%s", configInfo()));
		Klog.out(2, String.format("KscVpnServerContext serverinfo.\n%s", sb.toString()));
	}
	
	public void clientinfo() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("type:client\n"));
		sb.append(String.format("man_port%d\n", man_port));
		sb.append(String.format("remote:%s:%d\n", remote_address, remote_port));
		sb.append(String.format("home_path:%s\n", home_path));
		sb.append(String.format("config_name:%s\n", config_name));
		sb.append(String.format("pkcs12:%s\n", pkcs12));
		sb.append(String.format("echo_interval:%d\n", echo_interval));
		sb.append(String.format("echo_timenout:%d\n", echo_timeout));
		sb.append(String.format("retry_interval:%d\n", retry_interval));
		sb.append(String.format("mtu:%d\n", mtu));
		sb.append(String.format("dns:%s\n", dns));
		sb.append(String.format("domain:%s\n", domain));
		sb.append(String.format("route:%s\n", route));
		sb.append(String.format("config\n%s", configInfo()));
		Klog.out(2, String.format("KscVpnServerContext clientinfo.\n%s", sb.toString()));
	}

	public String getHome_path() {
		return home_path;
	}

	public String getConfig_name() {
		return config_name;
	}

	public int getEcho_interval() {
		return echo_interval;
	}

	public int getEcho_timeout() {
		return echo_timeout;
	}
	
	public String getPkcs12() {
		return pkcs12;
	}

	public int getMtu() {
		return mtu;
	}

	public String getVpn_network_address() {
		return vpn_network_address;
	}

	public String getVpn_gateway_address() {
		return vpn_gateway_address;
	}

	public long[] getVpn_client_range() {
		return vpn_client_range;
	}

	public String getListen() {
		return listen_address;
	}

	public int getPort() {
		return listen_port;
	}

	public String getVpn_network_prefix() {
		return vpn_network_prefix;
	}
	
	public KConfig getAuth() {
		return auth;
	}

	public void setMtu(int mtu) {
		this.mtu = mtu;
	}
	
	public void setEcho_interval(int echo_interval) {
		this.echo_interval = echo_interval;
	}
	
	public void setEcho_timeout(int echo_timeout) {
		this.echo_timeout = echo_timeout;
	}

	public void setVpn_network_address(String vpn_network_address) {
		this.vpn_network_address = vpn_network_address;
	}
	
	public void setVpn_network_prefix(String vpn_network_prefix) {
		this.vpn_network_prefix = vpn_network_prefix;
	}

	public void setVpn_gateway_address(String vpn_gateway_address) {
		this.vpn_gateway_address = vpn_gateway_address;
	}
	
	public void setDns(String dns) {
		this.dns = dns;
	}
	
	public String getDns() {
		return dns;
	}
	
	public void setDomain( String domain ) {
		this.domain = domain;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public void setRoute( String route ) {
		this.route = route;
	}
	
	public String getRoute() {
		return route;
	}
	
	public KscVpnSessionManager getManager() {
		return manager;
	}
	
	public int getMan_port() {
		return man_port;
	}
	
	public String getRemote_address() {
		return remote_address;
	}
	
	public int getRemote_port() {
		return remote_port;
	}

	public int getRetry_interval() {
		return retry_interval;
	}

	public String getAuth_name() {
		return auth_name;
	}
}
