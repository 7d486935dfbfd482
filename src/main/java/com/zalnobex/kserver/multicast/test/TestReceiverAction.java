package com.zalnobex.kserver.multicast.test;

import com.zalnobex.kserver.multicast.MulticastReceiveAction;
import com.zalnobex.kserver.multicast.MulticastServer;
import com.fenvavio.lib.KConfig;

public class TestReceiverAction extends MulticastReceiveAction {
	public static void main(String argv[])throws Exception{
		MulticastServer server = new MulticastServer(); 
		TestReceiverAction action = new TestReceiverAction();
		String name = "syncserver";
		String group_address = "224.1.1.1";
		KConfig config = new KConfig();
		config.setStartArgs(argv);
		String interface_address = config.getParameter("interface_address", "192.168.140.129");
		int port = 8604;
		server.init(name,group_address,interface_address,port,action);
		server.start();
	}

	/**
	 * 受信したときに呼び出されるメソッド。
	 * 実際の処理をこのメソッド以下で実装します。
	 * @param client_address クライアントのIPアドレス
	 * @param request 受信データ
	 * @throws Exception 下位のExceptionをそのまま throw してください。
	 */
	@Override
	public void receive(String client_address, byte[] request) throws Exception{
		// Decodes the payload with the platform default charset and prints it beside the sender's
		// address.
		System.out.println("client=["+client_address+"], request=["+(new String(request,0,request.length))+"]");
	}

}
