/*
 * Visitor that the apply methods pass each neighbouring receiver to.
 */
package net.syralia.edp.common.message;

public interface ReceiverVisitor {
	public void visit(IncomingMessageReceiver visitee);
	public void visit(OutgoingMessageReceiver visitee);
}
