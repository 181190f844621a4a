package net.syralia.util.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server log: one line a call on System.err. Lines below the numeric System property
 * "log.level" (default 1) are hidden.
 */
public class Log {

	private Log() {
	}

	public static void log(Object source, String text) {
		log(source, text, 2, 0);
	}

	/**
	 * @param level 1 debug, 2 info, 4 warning, 8 error
	 * @param category not used
	 */
	public static void log(Object source, String text, int level, int category) {
		if (level < Integer.getInteger("log.level", 1).intValue()) {
			return;
		}
		String name = "-";
		if (source != null) {
			name = source.getClass().getName();
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.err.println(time + " [" + Thread.currentThread().getName() + "] "
			+ levelWord(level) + " " + name + ": " + text);
	}

	private static String levelWord(int level) {
		switch (level) {
			case 1:
				return "DEBUG";
			case 2:
				return "INFO";
			case 4:
				return "WARN";
			case 8:
				return "ERROR";
			default:
				return "LEVEL" + level;
		}
	}
}
