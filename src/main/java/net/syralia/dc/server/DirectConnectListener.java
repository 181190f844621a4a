/*
 * Callback interface: newConnection hands the implementer a DirectConnectTransport to use.
 */
package net.syralia.dc.server;

public interface DirectConnectListener {
	public void newConnection(DirectConnectTransport transport);
}
