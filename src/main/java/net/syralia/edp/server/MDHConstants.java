package net.syralia.edp.server;

/**
 * Constants of the MDH tunnel.
 */
public interface MDHConstants {
}
