/*
 * Holds a MAC address as a private 6-byte array, parsed from colon text or copied from a buffer.
 * It gives the address back as a fresh copy, into a caller's buffer, or as uppercase
 * colon-separated text. Only the constructors write the array.
 */
package net.syralia.util.net;

import net.syralia.util.lang.ByteUtil;

/**
 * A 6-byte Ethernet MAC address, written XX:XX:XX:XX:XX:XX.
 */
public class EtherAddress {
	private static final int LENGTH = 6;

	private byte[] address = new byte[LENGTH];

	/**
	 * @throws IllegalArgumentException if text is not six colon-separated hex bytes
	 */
	public EtherAddress(String text) {
		// The -1 limit keeps trailing empty fields, so "aa:bb:cc:dd:ee:ff:" splits into seven
		// parts and is rejected instead of passing as six.
		String[] parts = text.split(":", -1);
		if (parts.length != LENGTH) {
			throw new IllegalArgumentException("Not an Ethernet address: " + text);
		}
		for (int i = 0; i < LENGTH; i++) {
			// Requires exactly two digits, so "a:bb:cc:dd:ee:ff" fails here even though
			// parseHexByte would accept a single digit.
			if (parts[i].length() != 2) {
				throw new IllegalArgumentException("Not an Ethernet address: " + text);
			}
			address[i] = ByteUtil.parseHexByte(parts[i]);
		}
	}

	/**
	 * Reads 6 bytes from b[offset].
	 */
	public EtherAddress(byte[] b, int offset) {
		// Throws IndexOutOfBoundsException when fewer than 6 bytes follow offset.
		System.arraycopy(b, offset, address, 0, LENGTH);
	}

	public byte[] getBytes() {
		// Returns a copy so that callers cannot change the stored address.
		return address.clone();
	}

	public void getBytes(byte[] dst, int offset) {
		System.arraycopy(address, 0, dst, offset, LENGTH);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(17);
		for (int i = 0; i < LENGTH; i++) {
			if (i > 0) {
				sb.append(':');
			}
			ByteUtil.appendHexByte(sb, address[i]);
		}
		return sb.toString();
	}
}
