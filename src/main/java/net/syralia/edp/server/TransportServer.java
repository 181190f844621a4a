/*
 * Reads the settings file named by the first argument, or conf/server.properties, into
 * PropertiesManager. It then registers the MT transport and the secret-based protocol context,
 * starts the scheduler and a connection logger, and opens the MT and MDH listeners. Settings must
 * be loaded before start(), because the MDH listener reads its enabled flag and port when it is
 * first built.
 */
package net.syralia.edp.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.common.TransportFactory;
import net.syralia.protocol.server.DeviceConnectionListener;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The start of the device connection server: loads the settings, sets the protocol up and listens
 * for devices over MT and MDH.
 * Usage: TransportServer [properties file], conf/server.properties by default.
 */
public class TransportServer {

	public static void main(String[] args) {
		String file = args.length > 0 ? args[0] : "conf/server.properties";
		Properties properties = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			// If the settings file cannot be read, the process ends with status 1 before anything
			// starts.
			Log.log(null, "Unable to read the settings " + file + ": " + e.getMessage(), 8, 4);
			System.exit(1);
		}
		PropertiesManager.getInstance().load(properties);
		try {
			start();
		}
		catch (Exception e) {
			// Any start failure, such as the MDH port failing to bind, logs the cause and exits
			// with status 1.
			Log.log(null, "Server start failed: " + e.getMessage(), 8, 4);
			System.exit(1);
		}
	}

	/**
	 * Sets the protocol up from the settings already loaded and starts the listeners.
	 */
	public static void start() throws SchedulerException {
		net.syralia.edp.common.en.Handler.install();
		net.syralia.dc.common.dc.Handler.install();
		// Each getTransport() call builds a new MTserver.
		DeviceProtocolFactory.addTransportFactory("MT", new TransportFactory() {
			public ProtocolTransport getTransport() {
				return new MTserver();
			}
		});
		DeviceProtocolFactory.setProtocolContext(new SecretProtocolContext());
		new StdSchedulerFactory().getScheduler().start();
		DeviceConnectionManager.getInstance().addConnectionListener(new DeviceConnectionListener() {
			public void newConnection(DeviceIdentifier id) {
				Log.log(this, "Device " + id + " connected.", 2, 8196);
			}
			public void lostConnection(DeviceIdentifier id) {
				Log.log(this, "Device " + id + " disconnected.", 2, 8196);
			}
		});
		// The listeners open last, once the transport factory, protocol context and scheduler are
		// in place.
		MTListeningControl.getInstance().start();
		MDHListeningControl.getInstance().start();
	}
}
