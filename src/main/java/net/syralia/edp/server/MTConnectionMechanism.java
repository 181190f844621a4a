package net.syralia.edp.server;

import net.syralia.protocol.common.ConnectionException;
import net.syralia.protocol.common.ConnectionMechanism;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceIdentifier;

/**
 * This class is used to establish a connection with a device over the MT transport mechanism.
 * The connection itself is handed to an EDPConnectionInitiator.
 */
public class MTConnectionMechanism implements ConnectionMechanism {

	public static final boolean DEBUG = false;

	private ConnectionStateListener listener;
	
	/**
	 * Constructs a MTConnectionMechanism
	 */
	public MTConnectionMechanism( ) {
		super();
		// The listener is never null after construction; a null argument installs a do-nothing
		// listener, so later code needs no null check.
		setConnectionStateListener(null);
	}
	
    /**
     * @see net.syralia.protocol.common.ConnectionMechanism#setConnectionStateListener(ConnectionStateListener)
     */
	public void setConnectionStateListener(ConnectionStateListener aListener) {
	    this.listener = aListener;
	    if (this.listener == null) {
	    	this.listener = new ConnectionStateListener() {
				public void connectionFailed(DeviceIdentifier did) {return;}
				public void connectionComplete(DeviceIdentifier did) {return;}
			};
	    }
	}

	/**
	 * Attempts to connect to the device described by the given connection properties.
	 * @param properties the connection properties, which are marked for the MT transport
	 * @throws ConnectionException if the connection attempt fails
	 */
	public void connectImpl(ConnectionProperties properties) throws ConnectionException {

	    properties.setTransportName("MT");
	    // The initiator receives the listener only through this property key, and the value is
	    // never null.
	    properties.setProperty("connectionstatelistener", listener);

		try {
			new EDPConnectionInitiator().connect(properties);

		} catch (Exception e) {
			// Any failure from the initiator, checked or unchecked, becomes a ConnectionException
			// that keeps only the original's text.
			throw new ConnectionException("MTDeviceConnection throwing exception" + e.toString());

		} 
	}

}
