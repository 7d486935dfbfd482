/*
 * Holds settings from two sources in separate maps: start arguments and key=value text.
 * getParameter looks in the argument map first and falls back to the text map. load reads a file
 * and hands its text to parse, and put adds single entries to the text-side map. configInfo merges
 * both maps for display, and argument values overwrite text values of the same name.
 */
package com.fenvavio.lib;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 設定値。Start arguments (--name value, or --name alone as a flag) win over key=value lines
 * read from a file or a string ('#' starts a comment, a line without '=' is a flag).
 */
public class KConfig {

	private static final String LF = "\n";

	private Map<String, String> args = new LinkedHashMap<String, String>();
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public void setStartArgs(String[] argv) {
		for (int i = 0; i < argv.length; i++) {
			if (!argv[i].startsWith("--")) {
				continue;
			}
			String name = argv[i].substring(2);
			String value = "";
			// A value is taken only when the next word doesn't start with "--", so "--server
			// --config f" gives server="" and config="f". A name given again later replaces the
			// earlier value.
			if (i + 1 < argv.length && !argv[i + 1].startsWith("--")) {
				value = argv[++i];
			}
			args.put(name, value);
		}
	}

	public String getParameter(String name) {
		if (args.containsKey(name)) {
			return args.get(name);
		}
		return params.get(name);
	}

	public String getParameter(String name, String default_value) {
		String value = getParameter(name);
		return value == null ? default_value : value;
	}

	public int getParameterInt(String name, int default_value) {
		try {
			// A missing name gives null, whose trim throws, so missing and non-numeric values both
			// fall back to the default; " 3 " gives 3.
			return Integer.parseInt(getParameter(name).trim());
		} catch (Exception e) {
			return default_value;
		}
	}

	public boolean isSpecified(String name) {
		return getParameter(name) != null;
	}

	public void put(String name, String value) {
		params.put(name, value);
	}

	/**
	 * Reads path + file; false when it can't be read.
	 */
	public boolean load(String path, String file) {
		try {
			parse(new String(Files.readAllBytes(new File(path + file).toPath()), "utf8"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void parse(String text) {
		parse(text, LF);
	}

	public void parse(String text, String separator) {
		for (String line : text.split(Pattern.quote(separator))) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			// Splits at the first '=', so "a=b=c" stores a as "b=c". A later line with the same
			// name replaces the earlier one.
			int p = line.indexOf('=');
			if (p < 0) {
				params.put(line, "");
			} else {
				params.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
			}
		}
	}

	public String configInfo() {
		return configInfo(LF);
	}

	public String configInfo(String separator) {
		Map<String, String> all = new LinkedHashMap<String, String>(params);
		all.putAll(args);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue()).append(separator);
		}
		return sb.toString();
	}

	public Map<String, String> getParams() {
		return params;
	}
}
