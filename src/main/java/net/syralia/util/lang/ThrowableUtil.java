/*
 * Renders a throwable's full printed stack trace, causes included, as a String.
 */
package net.syralia.util.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable helpers.
 */
public class ThrowableUtil {

	private ThrowableUtil() {
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// Pushes everything printStackTrace wrote through to the StringWriter before it is read.
		pw.flush();
		return sw.toString();
	}
}
