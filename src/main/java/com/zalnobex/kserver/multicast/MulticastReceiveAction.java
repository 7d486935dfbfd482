package com.zalnobex.kserver.multicast;

/**
 * Called once per datagram on the server thread; anything thrown is logged and receiving
 * continues.
 */
public abstract class MulticastReceiveAction {
	/**
	 * マルチキャストパケットを受信したときに呼び出されるメソッド。
	 * 実際の受信処理をこのメソッド以下で実装します。
	 * @param client_address クライアントのIPアドレス
	 * @param request 受信データ
	 * @throws Exception 下位のExceptionをそのまま throw してください。
	 */
	public abstract void receive(String client_address, byte[] request) throws Exception;
}
