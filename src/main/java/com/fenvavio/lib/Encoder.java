/*
 * Turns bytes into standard Base64 text, with padding and without line breaks.
 */
package com.fenvavio.lib;

import java.util.Base64;

public class Encoder {

	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
