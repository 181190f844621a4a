/*
 * Called with the facility that received a message.
 */
package net.syralia.edp.server;

public interface FacilityMessageListener {
	public void messageReceived(Facility facility);
}
