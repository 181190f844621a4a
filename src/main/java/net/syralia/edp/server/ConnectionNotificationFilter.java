/*
 * A test that reports through satisfied() whether its condition holds.
 */
package net.syralia.edp.server;

public interface ConnectionNotificationFilter {
	public boolean satisfied();
}
