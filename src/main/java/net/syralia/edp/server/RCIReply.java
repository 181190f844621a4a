package net.syralia.edp.server;

import net.syralia.edp.common.rci.RCIRcvMsg;
import net.syralia.edp.common.rci.RCIRecv;

/**
 * A response to an RCI request
 *
 */
public class RCIReply extends RCIRecv implements RCIRcvMsg {
	/**
	 * Return the response code from this reply. 
	 */
	public byte getResponseCode() {
		// The response code and the error code are the same inherited field.
		return errorCode;
	}
	
	/**
	 * Sets the response code of this reply
	 * 
	 * @param code the error code that will be reported back to the originator
	 */
	public void setResponseCode(byte code) {
		this.errorCode = code;
	}
}
