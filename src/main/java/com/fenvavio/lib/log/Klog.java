package com.fenvavio.lib.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * ログ出力。level 1 error, 2 info, 3 debug; 0 is written at every level (stack traces).
 * Until setAction is called, lines go to standard output at level info.
 */
public class Klog {

	private static DefaultKlogAction action = new DefaultKlogAction();
	private static boolean encode = false;

	public static void setAction(DefaultKlogAction a) {
		action = a;
	}

	/**
	 * false writes the text as given; true writes every non-ASCII character as \\uXXXX.
	 */
	public static void setEncode(boolean e) {
		encode = e;
	}

	public static void out(int level, String message) {
		if (encode && message != null) {
			StringBuilder sb = new StringBuilder();
			for (char c : message.toCharArray()) {
				sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
			}
			message = sb.toString();
		}
		action.out(level, message);
	}

	public static void out(int level, Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		out(level, sw.toString());
	}
}
