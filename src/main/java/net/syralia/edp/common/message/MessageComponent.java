package net.syralia.edp.common.message;

/**
 * Common type of everything that takes part in a message chain.
 */
public interface MessageComponent {
}
