package net.syralia.edp.common.rci;

/**
 * 
 * <code>RCISndMsg</code> interface exposes method definitions
 * common to all sendable RCI messages
 *
 */
public interface RCISndMsg {		
		
	/**
	 * Returns the complete wire bytes. RCICompressionCapability builds a new array on each call.
	 */
	public byte[] getMessage();
}
