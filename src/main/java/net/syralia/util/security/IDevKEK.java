package net.syralia.util.security;

/**
 * A device's key encryption key.
 */
public interface IDevKEK {
}
