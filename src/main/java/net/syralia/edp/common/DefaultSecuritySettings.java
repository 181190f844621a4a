package net.syralia.edp.common;

import net.syralia.util.PropertiesManager;

/**
 * The security schemes a connection must use when nothing else says: the authentication scheme
 * from devproto.security.authentication, clear discovery and message passing, 16-byte keys.
 */
public class DefaultSecuritySettings {

	private static DefaultSecuritySettings instance;

	private byte authenticationScheme;

	private DefaultSecuritySettings() {
		authenticationScheme = (byte) PropertiesManager.getInstance().getNumericProperty("devproto.security.authentication", 0);
	}

	public static synchronized DefaultSecuritySettings getInstance() {
		if (instance == null) {
			instance = new DefaultSecuritySettings();
		}
		return instance;
	}

	public byte getAuthenticationScheme() {
		return authenticationScheme;
	}

	public byte getDiscoveryScheme() {
		return 0;
	}

	public byte getMessagePassingScheme() {
		return 0;
	}

	public byte getEncryptionKeySize() {
		return 16;
	}

	public boolean isApplicationEnforcedMessagePassingSecurity() {
		return false;
	}
}
