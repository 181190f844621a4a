/*
 * One command, given as the raw bytes that getCmd returns.
 */
package net.syralia.dc.server;

public interface Command {
	public byte[] getCmd();
}
