package net.syralia.edp.server;

import net.syralia.edp.common.message.AbstractIncomingMessageEnd;
import net.syralia.edp.common.message.Message;
import net.syralia.protocol.common.DeviceIdentifier;

/**
 * A simple loop-back component. All incoming messages will be passed on for
 * transmission immediately.
 * 
 */
public class Loopback extends AbstractIncomingMessageEnd implements Facility {

	private DeviceIdentifier deviceID;

	/**
	 * Each incoming message is sent straight back out as the same object, unchanged.
	 */
	public void processIncomingMessage(Message m) {
		sendOutgoingMessage(m);
	}

	public void setDeviceID(DeviceIdentifier ident) {
		deviceID = ident;
	}

	public boolean isMPschema() {
		return false;
	}
}
