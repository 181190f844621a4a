/*
 * Starts the server once per JVM. The first start() picks two free ports, sets them and a secret
 * as system properties, then calls TransportServer.start(). Later calls return at once because
 * mtPort is no longer 0, and synchronized keeps concurrent callers from starting it twice.
 */
package net.syralia.edp.server;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Starts the server once per test run, the way TransportServer.main does, on free ports.
 */
public class ServerFixture {

	private static int mtPort;
	private static int mdhPort;

	public static synchronized void start() throws Exception {
		if (mtPort != 0) {
			return;
		}
		mtPort = freePort();
		mdhPort = freePort();
		System.setProperty("devproto.mt.port", "" + mtPort);
		System.setProperty("devproto.mdh.port", "" + mdhPort);
		System.setProperty(SecretProtocolContext.SECRET, "test-secret");
		TransportServer.start();
	}

	public static int mtPort() {
		return mtPort;
	}

	public static int mdhPort() {
		return mdhPort;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a port. The socket is closed so the server can bind that
		// port later.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
