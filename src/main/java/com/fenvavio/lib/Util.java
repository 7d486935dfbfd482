package com.fenvavio.lib;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Util {

	/**
	 * Runs the command line (split on spaces) and returns its Process.
	 */
	public static Process execute(String command) throws Exception {
		return Runtime.getRuntime().exec(command);
	}

	/**
	 * e.g. 2026/12/17 21:10:05
	 */
	public static String dateTimeFormatString(Date date) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
	}

	/**
	 * e.g. 20261217211005
	 */
	public static String dateTimeString(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}

	/**
	 * The first len bytes as "01 00 00 1a".
	 */
	public static String byteToFormatHexString(byte[] buf, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format(i == 0 ? "%02x" : " %02x", buf[i]));
		}
		return sb.toString();
	}

	/**
	 * Hex to standard output, 32 bytes a line.
	 */
	public static void dump(byte[] buf) {
		for (int i = 0; i < buf.length; i += 32) {
			byte[] line = Arrays.copyOfRange(buf, i, Math.min(buf.length, i + 32));
			System.out.println(String.format("%6d: %s", i, byteToFormatHexString(line, line.length)));
		}
	}
}
