package net.syralia.util.security;

/**
 * A cipher that either encrypts or decrypts, depending on which key was set last.
 */
public interface IEncrypt {

	/**
	 * Encrypts or decrypts data with the current key and mode.
	 */
	public byte[] process(byte[] data);

	/**
	 * @param mode 1: block mode without padding, same size out as in (multiples of the block size
	 *            only); 0: chained mode with padding
	 */
	public void setEncryptionMode(int mode);

	/**
	 * Makes process encrypt with key.
	 */
	public void setEncryptionKey(EncrKey key);

	/**
	 * Makes process decrypt with key.
	 */
	public void setDecryptionKey(EncrKey key);

	/**
	 * Tells whether keys of size bytes can be used.
	 */
	public boolean validateKeySize(int size);
}
