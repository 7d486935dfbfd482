/*
 * Formats log lines with a timestamp, the thread name and a level name, and sends each line to
 * standard output. Once a directory is set, each line is also appended to a file named from fileid
 * and today's date, so a new file starts each day. Lines above the configured level are dropped.
 */
package com.fenvavio.lib.log;

import java.io.FileOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to a daily file (fileid's %s is yyyyMMdd) and/or standard output.
 */
public class DefaultKlogAction {

	private static final String[] LEVEL_NAMES = { "", "ERROR", "INFO", "DEBUG" };

	/**
	 * 2 is info; a message is written when its level number is at or below this one.
	 */
	private int level = 2;
	private String dir = null;
	private String fileid = null;
	private boolean console = true;

	/**
	 * level: "error", "info" or "debug"; e.g. ("info", "/var/log", "kscvpn-%s.log", true).
	 */
	public void setLogLevel(String level, String dir, String fileid, boolean console) {
		setLevel(level);
		this.dir = dir;
		this.fileid = fileid;
		this.console = console;
	}

	/**
	 * Standard output only.
	 */
	public void setLevel(String level) {
		if ("error".equalsIgnoreCase(level)) {
			this.level = 1;
		} else if ("debug".equalsIgnoreCase(level)) {
			this.level = 3;
		} else {
			this.level = 2;
		}
	}

	public synchronized void out(int level, String message) {
		if (level > this.level) {
			return;
		}
		Date now = new Date();
		String line = String.format("%s [%s] %s %s\n", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(now),
				Thread.currentThread().getName(), LEVEL_NAMES[Math.max(level, 0) % 4], message);
		if (console) {
			System.out.print(line);
		}
		if (dir == null) {
			return;
		}
		String name = String.format(fileid, new SimpleDateFormat("yyyyMMdd").format(now));
		// The file is opened in append mode and closed after every line. A failure is reported on
		// standard output together with the line that could not be stored.
		try (FileOutputStream fos = new FileOutputStream(new File(dir, name), true)) {
			fos.write(line.getBytes("utf8"));
		} catch (Exception e) {
			System.out.print(String.format("DefaultKlogAction write error. %s/%s %s\n%s", dir, name, e.getMessage(), line));
		}
	}
}
