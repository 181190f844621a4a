/*
 * Encrypts with one IEncrypt and decrypts with a second under the same 16-byte key, in modes 1 and
 * 0, and checks which key sizes count as valid AES sizes.
 */
package net.syralia.util.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The two AES modes the security layer uses, each out and back.
 */
class EncryptionTest {
	private static final EncrKey KEY = new EncrKey("0123456789abcdef".getBytes());

	/**
	 * Each direction gets its own instance, with the mode set before the key. The ciphertext must
	 * have expectedLength and must differ from the input in its first data.length bytes before it
	 * is decrypted.
	 */
	private static byte[] roundTrip(int mode, byte[] data, int expectedLength) {
		IEncrypt out = Encryption.getEncryption();
		IEncrypt in = Encryption.getEncryption();
		out.setEncryptionMode(mode);
		in.setEncryptionMode(mode);
		out.setEncryptionKey(KEY);
		in.setDecryptionKey(KEY);
		byte[] encrypted = out.process(data);
		assertEquals(expectedLength, encrypted.length);
		assertFalse(Arrays.equals(data, Arrays.copyOf(encrypted, data.length)));
		return in.process(encrypted);
	}

	@Test
	void idVerificationModeKeepsTheSize() {
		byte[] data = new byte[32];
		data[5] = 7;
		// Mode 1 keeps the size: 32 bytes in, 32 bytes out.
		assertArrayEquals(data, roundTrip(1, data, 32));
	}

	@Test
	void chainedModePadsSixteenBytesToThirtyTwo() {
		byte[] digest = "sixteen byte md5".getBytes();
		// Mode 0 turns the 16 bytes into 32, and decryption gives back exactly the 16.
		assertArrayEquals(digest, roundTrip(0, digest, 32));
	}

	@Test
	void keySizesAreThoseOfAES() {
		IEncrypt e = Encryption.getEncryption();
		assertTrue(e.validateKeySize(16) && e.validateKeySize(24) && e.validateKeySize(32));
		assertFalse(e.validateKeySize(20));
	}
}
