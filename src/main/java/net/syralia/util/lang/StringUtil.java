/*
 * Two static string helpers: a substring test and removal of every occurrence of one character.
 */
package net.syralia.util.lang;

/**
 * String helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	public static boolean contains(String s, String part) {
		return s.indexOf(part) >= 0;
	}

	public static String removeChar(String s, char c) {
		return s.replace(String.valueOf(c), "");
	}
}
