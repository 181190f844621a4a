package net.syralia.edp.server;

/**
 * The message-passing facility: a message facility whose traffic uses the message-passing
 * security scheme.
 */
public class MessagePassing extends LoopBackFacility {

	public boolean isMPschema() {
		return true;
	}
}
