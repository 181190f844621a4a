package net.syralia.protocol.common;

/**
 * Identifies a device; toString gives its text form and it serves as a map key.
 */
public interface DeviceIdentifier {
}
