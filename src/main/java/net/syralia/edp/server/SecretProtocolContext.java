package net.syralia.edp.server;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.util.PropertiesManager;
import net.syralia.util.security.EncrKey;

/**
 * The server's protocol context: a device's key encryption key is SHA-256 of the server secret
 * (devproto.security.kek.secret) followed by the 16 bytes of the device ID.
 */
public class SecretProtocolContext implements ProtocolContext {

	public static final String SECRET = "devproto.security.kek.secret";

	public EncrKey createKEK(DeviceID id) {
		String secret = PropertiesManager.getInstance().getProperty(SECRET);
		if (secret == null || secret.length() == 0) {
			throw new IllegalArgumentException("No " + SECRET + " is set.");
		}
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(secret.getBytes("UTF-8"));
			sha.update(id.getBytes());
			return new EncrKey(sha.digest());
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e.toString());
		}
		catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}
}
