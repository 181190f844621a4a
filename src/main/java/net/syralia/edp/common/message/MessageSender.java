/*
 * Implementers act when sendMsg is called with an int argument.
 */
package net.syralia.edp.common.message;

public interface MessageSender {
	public void sendMsg(int i);
}
