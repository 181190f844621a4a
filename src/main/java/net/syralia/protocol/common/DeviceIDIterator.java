/*
 * Raw Iterator extended with nextID, which returns a typed DeviceIdentifier, and a validate hook.
 */
package net.syralia.protocol.common;

import java.util.Iterator;

public interface DeviceIDIterator extends Iterator {
	public void validate();
	public DeviceIdentifier nextID();
}
