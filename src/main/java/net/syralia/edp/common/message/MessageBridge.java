package net.syralia.edp.common.message;

/**
 * A layer in the middle of the stack: both ends at once.
 */
public interface MessageBridge extends IncomingMessageEnd, OutgoingMessageEnd {
}
