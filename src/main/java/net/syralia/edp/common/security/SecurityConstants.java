package net.syralia.edp.common.security;

/**
 * Constants of the security layer.
 */
public class SecurityConstants {
}
