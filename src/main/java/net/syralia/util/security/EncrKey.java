package net.syralia.util.security;

/**
 * The bytes of a symmetric (AES) key.
 */
public class EncrKey {
	private byte[] key;

	public EncrKey(byte[] key) {
		this.key = key;
	}

	public byte[] getEncoded() {
		return key;
	}
}
