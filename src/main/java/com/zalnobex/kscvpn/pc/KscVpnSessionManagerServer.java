package com.zalnobex.kscvpn.pc;

import com.zalnobex.kscvpn.KscVpn;
import com.zalnobex.kscvpn.VpnException;
import com.fenvavio.lib.log.Klog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class KscVpnSessionManagerServer extends Thread {
	/**
	 * Bound in the constructor, so run() can assume the socket is already listening; a bind
	 * failure surfaces as VpnException 550 before any thread starts.
	 */
	private ServerSocket server_socket;
	
	private int port=7301;	
	private boolean loop;	
	/**
	 * Set true as soon as run() begins, so isStarted() tells callers the listener thread is
	 * running.
	 */
	private boolean started=false;
	/**
	 * ステータス応答サーバを初期化します。
	 * @param port
	 * @throws VpnException
	 */
	public KscVpnSessionManagerServer(int port) throws VpnException{
		try{
			this.port=port;
			InetSocketAddress isa=new InetSocketAddress("127.0.0.1",port);
			server_socket=new ServerSocket();
			server_socket.bind(isa);			
			Klog.out(2,String.format("KscVpnSessionManagerServer initialized. 127.0.0.1:%d",port));
		}catch(Exception e){
			Klog.out(1,String.format("KscVpnSessionManagerServer initialized error. listen(127.0.0.1:%d) message:%s",port,e.getMessage()));
			throw new VpnException(550,e);
		}
	}
	
	public void run(){		
		try{
			loop=true;	
			started=true;
			Klog.out(2,String.format("KscVpnSessionManagerServer listen(127.0.0.1:%d)",port));
			while(loop){		
				Socket socket = null;
				try{		
					// A failure on one connection is logged and that socket closed, and the loop
					// then accepts the next client instead of stopping the server.
					socket=server_socket.accept();		
					action(socket);
				}catch(Exception ex){
					Klog.out(1,String.format("KscVpnSessionManagerServer session Exception. %s",ex.getMessage()));
					if(socket!=null){try{socket.close();}catch(Exception io){}}
				}			
			}
			server_socket.close();
			Klog.out(2,String.format("KscVpnSessionManagerServer was finished."));
		}catch(Exception e){
			Klog.out(3,e);
		}finally{
			// Closing an already closed ServerSocket does nothing, so this second close after the
			// loop is harmless.
			close();
		}
	}	
	
	/**
	 * Closes the socket and both streams on every exit path, so a client that sends exit or
	 * disconnects is always released.
	 */
	public void action(Socket socket){		
		InputStream is=null;
		OutputStream os= null;
		try{			
			is=socket.getInputStream();
			os= socket.getOutputStream();			
			BufferedReader br=new BufferedReader(new InputStreamReader(is));
			String line=null;
			while((line=br.readLine())!=null){				
				if("status".equalsIgnoreCase(line)){
					String str=KscVpn.getContext().getManager().getStatusInfo();
					// The status text is written as-is, with no newline appended, unlike the other
					// replies.
					os.write(str.getBytes());
					os.flush();
				}else if(line.indexOf("kill")>=0){
					String[] cols=line.split(" ");
					String name,msg="";
					// A bare "kill" yields one token, so the client gets a usage hint and the loop
					// reads the next command.
					if(cols.length<2){
						msg="kill {device}";
						os.write((msg+"\n").getBytes());
						os.flush();
						Klog.out(1,String.format("KscVpnSessionManagerServer console error. %s",msg));
						continue;
					}
					name=cols[1];
					KscVpnSocketConnection conn=KscVpn.getContext().getManager().getSession(name);					
					if(conn==null){
						msg=String.format("device(%s) does not exist.",name);
						os.write((msg+"\n").getBytes());
						os.flush();
						Klog.out(1,String.format("KscVpnSessionManagerServer console error. %s",msg));
						continue;
					}
					conn.close();
					msg=String.format("device(%s) was killed.",name);
					os.write((msg+"\n").getBytes());
					os.flush();
				}else if("reload_auth".equalsIgnoreCase(line)){
					KscVpn.getContext().loadAuth();
					// The reply reports the reloaded auth source name and its parameter count,
					// read back after loadAuth() so it reflects the new data.
					String msg=String.format("%s was loaded. count:%d",KscVpn.getContext().getAuth_name(),KscVpn.getContext().getAuth().getParams().size());
					os.write((msg+"\n").getBytes());
					os.flush();
				}else if("exit".equalsIgnoreCase(line)){
					// Ends only this client's session; the outer accept loop keeps running.
					break;
				}else if("stop".equalsIgnoreCase(line)){
					// Lines matching no command are ignored silently, and the read loop continues
					// even after exit() is called here.
					KscVpn.exit();
				}			
			}		
		}catch(Exception ex){
			Klog.out(1,String.format("KscVpnSessionManagerServer Exception. %s",ex.getMessage()));
			Klog.out(0,ex);
		}finally{
			if(is!=null){try{is.close();}catch(Exception io){}}
			if(os!=null){try{os.close();}catch(Exception io){}}
			if(socket!=null){try{socket.close();}catch(Exception io){}}
		}
	}
	private void close() {
		try{
			if(server_socket!=null){server_socket.close();}
		}catch(Exception ex){
			Klog.out(1,ex.getMessage());
		}
	}
	public boolean isStarted() {
		return started;
	}
}
