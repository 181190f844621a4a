package net.syralia.protocol.common;

import net.syralia.util.security.EncrKey;

/**
 * The user context of the protocol, used to derive key encryption keys.
 */
public interface ProtocolContext {
	/**
	 * @throws IllegalArgumentException when no key can be derived for the device
	 */
	public EncrKey createKEK(DeviceID id);
}
