/*
 * Each getEncryption call returns a new IEncrypt with its own mode, direction and key. After
 * setting these with its setters, process runs one complete cipher operation over a whole message.
 * A key must be set before process, or key.getEncoded() throws NullPointerException.
 */
package net.syralia.util.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gives out the AES ciphers of the device protocol. Mode 1 is AES/ECB/NoPadding, mode 0
 * AES/CBC/PKCS5Padding with an all-zero IV.
 */
public class Encryption {

	private Encryption() {
	}

	public static IEncrypt getEncryption() {
		return new AESEncryption();
	}

	private static class AESEncryption implements IEncrypt {
		private int mode = 0;
		/**
		 * The last key setter called decides the direction: setEncryptionKey encrypts and
		 * setDecryptionKey decrypts.
		 */
		private int direction = Cipher.ENCRYPT_MODE;
		private EncrKey key;

		/**
		 * Builds a new Cipher on every call, so no state carries from one message to the next. Any
		 * JCE failure, such as a wrong key length, bad padding on decrypt, or ECB input that is
		 * not a multiple of 16 bytes, becomes an IllegalArgumentException.
		 */
		public byte[] process(byte[] data) {
			try {
				SecretKeySpec spec = new SecretKeySpec(key.getEncoded(), "AES");
				Cipher cipher;
				if (mode == 1) {
					cipher = Cipher.getInstance("AES/ECB/NoPadding");
					cipher.init(direction, spec);
				}
				else {
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					cipher.init(direction, spec, new IvParameterSpec(new byte[16]));
				}
				return cipher.doFinal(data);
			}
			catch (GeneralSecurityException e) {
				throw new IllegalArgumentException("AES failed: " + e, e);
			}
		}

		public void setEncryptionMode(int mode) {
			this.mode = mode;
		}

		public void setEncryptionKey(EncrKey key) {
			this.key = key;
			direction = Cipher.ENCRYPT_MODE;
		}

		public void setDecryptionKey(EncrKey key) {
			this.key = key;
			direction = Cipher.DECRYPT_MODE;
		}

		/**
		 * Sizes are in bytes: 16, 24 or 32, the AES-128, AES-192 and AES-256 key lengths.
		 */
		public boolean validateKeySize(int size) {
			return size == 16 || size == 24 || size == 32;
		}
	}
}
