package net.syralia.util;

import java.util.Arrays;

import net.syralia.util.lang.ByteUtil;

/**
 * Byte array comparison for checks and their failure messages.
 */
public class TestUtil {

	private TestUtil() {
	}

	public static boolean byteArraysEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * Describes both arrays in hex and where they first differ.
	 */
	public static String generateComparison(byte[] actual, byte[] expected) {
		if (actual == null || expected == null) {
			return "actual: " + (actual == null ? "null" : ByteUtil.toHexString(actual))
				+ ", expected: " + (expected == null ? "null" : ByteUtil.toHexString(expected));
		}
		int i = 0;
		while (i < actual.length && i < expected.length && actual[i] == expected[i]) {
			i++;
		}
		return "arrays differ at index " + i
			+ " (lengths " + actual.length + " and " + expected.length + ")\n"
			+ "actual:   " + ByteUtil.toHexString(actual) + "\n"
			+ "expected: " + ByteUtil.toHexString(expected);
	}
}
