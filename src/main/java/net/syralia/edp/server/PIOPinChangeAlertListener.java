/*
 * Called with the PIO whose pin changed, as a pin change alert.
 */
package net.syralia.edp.server;

public interface PIOPinChangeAlertListener {
	public void pinChanged(PIO pio);
}
