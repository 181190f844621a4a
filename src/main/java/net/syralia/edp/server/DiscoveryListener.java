/*
 * Receives DiscoveryInformation when discovery finds a destination and when it finishes.
 */
package net.syralia.edp.server;

public interface DiscoveryListener {
	public void discoveryDestination(DiscoveryInformation di);
	public void discoveryDone(DiscoveryInformation di);
}
