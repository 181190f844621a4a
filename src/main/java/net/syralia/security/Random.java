package net.syralia.security;

import java.security.SecureRandom;

/**
 * Random bytes for keys and challenges, from SecureRandom.
 */
public class Random {
	private static final SecureRandom random = new SecureRandom();

	private Random() {
	}

	public static void nextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}
}
