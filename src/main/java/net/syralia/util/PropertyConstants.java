package net.syralia.util;

/**
 * Marker for classes that read server properties.
 */
public interface PropertyConstants {
}
