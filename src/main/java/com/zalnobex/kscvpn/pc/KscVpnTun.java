/*
 * Bridges a tun device to a VPN connection through native calls. open() gets a descriptor from
 * tun_open and configures the interface with ifconfig; any failure closes the descriptor again.
 * run() then forwards each packet read from the device to conn.sendData. When the loop ends, run()
 * closes the connection and tears the device down; close() only asks the loop to stop.
 */
package com.zalnobex.kscvpn.pc;

import com.zalnobex.kscvpn.VpnException;
import com.fenvavio.lib.Util;
import com.fenvavio.lib.log.Klog;

import java.net.InetAddress;

public class KscVpnTun extends Thread {
	private String dev="";
	private String address="";
	private String gateway_address="";
	private int mtu=1350;
	private int fd=-1;
	private KscVpnSocketConnection conn;
	private boolean loop=false;
	private native int tun_open(String dev);
	private native int tun_close(int fd,String dev);
	private native int tun_read(int fd, byte[] bb,int buffer_size);
	private native void tun_write(int fd, byte[] bb, int len);
	public void open(KscVpnSocketConnection conn,String dev,String address,String gateway_address,int mtu) throws VpnException{
		this.conn=conn;
		this.dev=dev;
		this.address=address;
		this.gateway_address=gateway_address;
		this.mtu=mtu;
		String cmd=String.format("/sbin/ifconfig %s %s pointopoint %s mtu %d",dev,gateway_address,address,mtu);
		Process p=null;
		try{
			fd=tun_open(dev);
			// Zero is rejected along with negative values, so only a positive descriptor counts as
			// opened.
			if(fd<=0){
	    		throw new VpnException(531,String.format("tunインターフェースを初期化できません。dev:%s fd:%d",dev,fd));
	    	}
			p=Util.execute(cmd);
			int status=p.waitFor();
			if(status!=0){
				throw new VpnException(532,String.format("openTun error commad:%s status:%d",cmd,status));
			}						
			Klog.out(2,String.format("KscVonTun openTun successful. fd:%d %s",fd,cmd));
		}catch(Exception e){
			Klog.out(0,e);
			// The device goes away when its fd is closed.
			if(fd>0){tun_close(fd,dev);fd=-1;}
			// An error code that is already a VpnException (531 or 532) is kept; any other
			// exception is wrapped as 533.
			throw (e instanceof VpnException)?(VpnException)e:new VpnException(533,String.format("KscVpnTun openTun error commad:%s message:%s",cmd,e.getMessage()));
		}
	}
	public void run(){
		loop=true;
		byte[] buf=new byte[8192];
		int len=0;		
		try{
			Klog.out(2,String.format("KscVonTun read thread start. fd:%d",fd));
			while(loop){		
				len=read(buf,buf.length);
				// Reads returning 0 are skipped without forwarding, and the loop immediately reads
				// again.
				if(len==0){continue;}
				if(conn!=null){conn.sendData(buf,len);}
			}						
		}catch(VpnException ve){
			Klog.out(1,String.format("KscVpnTun read thread VpnException. fd:%d %s",fd,ve.getVpnMessage()));
		}catch(Exception e){
			Klog.out(1,String.format("KscVpnTun read thread Exception. fd:%d %s",fd,e.getMessage()));
		}finally{
			// Runs however the loop ends, so the peer connection and the device are always
			// released together.
			if(conn!=null){conn.close();}
			close_tun();			
		}
	}
	/**
	 * Only clears the loop flag; the read thread notices after its current tun_read returns. The
	 * reachability probe just adds a detail to the log.
	 */
	public void close(){
		loop=false;	
		boolean reachable=false;
		try{
			reachable=InetAddress.getByName(address).isReachable(100);
		}catch(Exception e){
			reachable=false;e.getMessage();
		}
		Klog.out(2,String.format("KscVpnTun close fd:%d address:%s-%s loop:%s reachable:%s",fd,address,gateway_address,loop,reachable));		
	}
	private void close_tun(){		
		String cmd=String.format("/sbin/ifconfig %s destroy",dev);
		Process p=null;
		try{			
			p=Util.execute(cmd);	
			p.waitFor();			
		}catch(Exception e){
			e.getMessage();
		}		
		int err=0;
		// Skips the native close when the descriptor was never opened or was already reset after a
		// failed open.
		if(fd!=-1){
			try{
				err=tun_close(fd,dev);
			}catch(Exception e){
				e.getMessage();
			}						
		}
		Klog.out(2,String.format("KscVpnTun close_tun fd:%d err:%d",fd,err));
	}
	public int read(byte[] buf,int len){
		return tun_read( fd, buf, len);
	}
	public void write(byte[] buf,int len){
		tun_write( fd, buf, len);
	}
}
