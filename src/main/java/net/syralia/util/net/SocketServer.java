package net.syralia.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.syralia.util.log.Log;

/**
 * A TCP listener. Construction binds the port and starts a thread that hands each accepted
 * socket to the Handler, on that thread, until stop().
 */
public class SocketServer {

	/**
	 * Takes over each accepted socket.
	 */
	public interface Handler {
		public void handle(Socket socket);
	}

	private ServerSocket serverSocket;
	private Handler handler;
	private Thread thread;

	public SocketServer(int port, Handler handler) throws IOException {
		this(port, null, handler);
	}

	/**
	 * @param port the TCP port, 0 for any free one
	 * @param bind the local address to listen on, null for all
	 * @throws IOException if the port cannot be bound
	 */
	public SocketServer(int port, InetAddress bind, Handler handler) throws IOException {
		this.handler = handler;
		serverSocket = new ServerSocket();
		try {
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(bind, port));
		}
		catch (IOException e) {
			serverSocket.close();
			throw e;
		}
		thread = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "SocketServer-" + serverSocket.getLocalPort());
		thread.start();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			}
			catch (IOException e) {
				if (!serverSocket.isClosed()) {
					Log.log(this, "Accept failed: " + e.getMessage(), 4, 0);
				}
				continue;
			}
			handler.handle(socket);
		}
	}

	/**
	 * Closes the listening socket and waits for the accept thread to end, so the port is free
	 * when this returns.
	 */
	public void stop() {
		try {
			serverSocket.close();
			if (thread != Thread.currentThread()) {
				thread.join();
			}
		}
		catch (IOException e) {
			// ignore
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
