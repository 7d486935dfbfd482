package com.zalnobex.kscvpn;

/**
 * KscVpnのエラー。codeは発生箇所の番号（501 設定ファイルなし、509 初期化失敗など）。
 */
public class VpnException extends Exception {

	private int code;

	public VpnException(int code, String message) {
		super(message);
		this.code = code;
	}

	public VpnException(int code, Exception cause) {
		super(cause.getMessage(), cause);
		this.code = code;
	}

	/**
	 * "code message"; a wrapped VpnException adds its own code, e.g. "509 503 network=...".
	 */
	public String getVpnMessage() {
		if (getCause() instanceof VpnException) {
			return code + " " + ((VpnException) getCause()).getVpnMessage();
		}
		return code + " " + getMessage();
	}
}
