package com.zalnobex.kserver.multicast.test;

import com.zalnobex.kserver.multicast.MulticastClient;
import com.fenvavio.lib.KConfig;

import java.util.Timer;
import java.util.TimerTask;

class TestClient extends TimerTask {
	private static KConfig param = new KConfig();
	
	
	public static void main(String argv[])throws Exception{
		param.setStartArgs(argv);
		TestClient task = new TestClient();
		
		Timer timer = new Timer();
		timer.schedule(task, 1000, 10000);
	}
	public void run(){
		MulticastClient ms = new MulticastClient();
		// Group and port match those TestReceiverAction listens on.
		ms.init("224.1.1.1", param.getParameter("interface_address", "192.168.111.67"), 8604);
		byte[] buf = "DATA\tcccccccc\tddddddddd".getBytes();
		try{
			ms.send(buf);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
