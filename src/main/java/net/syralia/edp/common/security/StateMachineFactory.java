/*
 * Builds the security handshake state machine for a Security's settings.
 */
package net.syralia.edp.common.security;

public interface StateMachineFactory {
	public StateMachine create(Security security);
}
