/*
 * Holds the result of one KHttpWebClient request: status code, status message, connect time in
 * milliseconds and raw body, which start as 0, empty, 0 and null.
 */
package com.zalnobex.lib.web;

public class KHttpWebResponse {

	private int response_code = 0;
	private String response_message = "";	
	private long time = 0;
	private byte[] data;
	
	/**
	 * Formats code, message and body separated by spaces, decoding the body with the given
	 * charset; an unknown charset or an empty body leaves the body part empty, as in "200 OK ".
	 */
	public String toString(String charset_name)
	{
		String dstr = "";
		if ( data != null && data.length > 0 ){
			try{
				dstr = new String(data, 0, data.length, charset_name);
			}catch ( Exception ex ){
				//ignore...
			}
		}
		return String.format("%d %s %s", response_code, response_message, dstr);
	}
	
	public int getResponse_code() {
		return response_code;
	}

	public void setResponse_code(int response_code) {
		this.response_code = response_code;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setResponse_message(String response_message) {
		this.response_message = response_message;
	}

	public String getResponse_message() {
		return response_message;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}


}
