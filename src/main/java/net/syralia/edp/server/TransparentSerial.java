package net.syralia.edp.server;

/**
 * A transparent serial facility: the bytes of one of the device's serial ports, as messages.
 */
public class TransparentSerial extends LoopBackFacility {
}
