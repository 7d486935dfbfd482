/*
 * Test server connection handler for a framed protocol. Each frame is a 4-byte header (type, an
 * unused byte, then a big-endian 16-bit length) followed by the payload. Type 0x01 gets a
 * configuration reply of type 0x02, type 0x04 is echoed as 0x05, and type 0x10 is echoed
 * unchanged. Handling ends when the stream closes.
 */
package com.zalnobex.kscvpn.test;

import com.zalnobex.kserver.tcp.SocketConnectionThread;
import com.fenvavio.lib.Util;
import com.fenvavio.lib.log.Klog;

public class TestConn extends SocketConnectionThread{
	/**
	 * A single line-feed byte used to separate the key=value lines of the configuration reply.
	 */
	private static final String LF=new String(new byte[]{10});
	@Override
	public void execute() throws Exception {
		try{
			byte[] h=new byte[4];
			int len=-1;
			while ((len=read(h,0,h.length))!=-1){
				int size=getSize(h);
				byte[] buf=new byte[size];
				Klog.out(2,"read "+Util.byteToFormatHexString(h,h.length)+" size:"+size);
				len=read(buf,0,size);
				Klog.out(2,"data "+Util.byteToFormatHexString(buf,len));
				if(h[0]==0x01){
					// Waits 60 seconds before answering, which delays the client's setup reply.
					Thread.sleep(60000);
					String s=
						"address=10.0.0.2/24"+LF+"mtu=1400"+LF+"echo_interval=10"+LF+"echo_timenout=60"+
						LF+"dns=10.1.1.1,10.1.1.2"+LF+"domain=example"+LF+"route=0.0.0.0/0"+LF;
					byte[] res=s.getBytes();
					h=genHeader((byte)0x02,res.length);
					Klog.out(2,"write "+Util.byteToFormatHexString(h,h.length)+" size:"+res.length);
					write(h,res);
				}else if(h[0]==0x04){
					h=genHeader((byte)0x05,buf.length);
					write(h,buf);
				}else if(h[0]==0x10){
					write(h,buf);
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	private void write(byte[] h,byte[] b)throws Exception{
		socket.getOutputStream().write(h);
		if(b!=null&&b.length>0){socket.getOutputStream().write(b);}
		socket.getOutputStream().flush();
	}
	// Reads exactly size bytes; returns -1 when the stream ends.
	private int read(byte[] buf,int offset,int size)throws Exception{
		int len=0;
		while(len<size){
			int n=socket.getInputStream().read(buf,offset+len,size-len);
			if(n<0){return -1;}
			len+=n;
		}		
		return len;
	}
	/**
	 * The length is split big-endian into two bytes, so 1400 (0x0578) becomes 0x05, 0x78; bits
	 * above 16 are dropped.
	 */
	private byte[] genHeader(byte type,int size){
		byte[] h=new byte[4];
		h[0]=type;
		h[1]=(byte)(0x00);
		h[2]=(byte)(size>>8);
		h[3]=(byte)(size);
		return h;
	}
	private int getSize(byte[] h){
		// Adding 256 undoes Java's signed bytes, so 0xC8 read as -56 becomes 200. Bytes 0x05, 0x78
		// give (5<<8)+120 = 1400.
		int s1=h[2];if(s1<0){s1=256+s1;}
		int s2=h[3];if(s2<0){s2=256+s2;}
		return (s1<<8)+(s2);
	}

}
