package net.syralia.edp.common;

/**
 * Constants of the discovery layer.
 */
public class DiscoveryConstants {
}
