package net.syralia.edp.server;

/**
 * The DDI facility: the device's data interface, as messages.
 */
public class DDIFacility extends LoopBackFacility {
}
