package net.syralia.edp.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.syralia.protocol.common.ListeningControl;
import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;
import net.syralia.util.net.httpd.HttpRequest;
import net.syralia.util.net.httpd.HttpResponse;

/**
 * The single listener for MDH connections: an HTTP server (the JDK's) that offers every request to
 * MDHServlet, which takes those under /mdh/ and /sda/servlet/. Each request runs on its own pool
 * thread, since tx polls wait for a message.
 */
public class MDHListeningControl implements ListeningControl {

	private static MDHListeningControl instance;

	private HttpServer server;
	private ExecutorService executor;
	private int port;
	private boolean usingMDH;

	public static synchronized MDHListeningControl getInstance() {
		if (instance == null) {
			instance = new MDHListeningControl();
		}
		return instance;
	}

	private MDHListeningControl() {
		String s = PropertiesManager.getInstance().getProperty("devproto.mdh.enabled");
		usingMDH = s != null ? "true".equalsIgnoreCase(s) : true;
		try {
			port = PropertiesManager.getInstance().getNumericProperty("devproto.mdh.port", 8080);
		} catch (NumberFormatException e) {
			port = 8080;
		}
	}

	public boolean enabled() {
		return usingMDH;
	}

	public synchronized boolean isStarted() {
		return server != null;
	}

	public synchronized void start() {
		if (server == null && enabled()) {
			try {
				server = HttpServer.create(new InetSocketAddress(port), 0);
			}
			catch (IOException e) {
				throw new RuntimeException("Failure to connect to MDH port: " + e.getMessage());
			}
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) {
					handleExchange(exchange);
				}
			});
			executor = Executors.newCachedThreadPool();
			server.setExecutor(executor);
			server.start();
			Log.log(this, toString(), 2, 68);
		}
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdown();
			server = null;
			executor = null;
		}
	}

	public String toString() {
		return "Listening for MDH connections on TCP port " + port + ".";
	}

	/**
	 * A request the servlet does not take gets 404. A response the servlet left unsent (it may only
	 * set a status) is sent here; one it closed stays without a response.
	 */
	private void handleExchange(HttpExchange exchange) {
		HttpRequest request = new HttpRequest(exchange);
		HttpResponse response = new HttpResponse(exchange);
		MDHServlet servlet = MDHServlet.getInstance();
		try {
			boolean handled;
			if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
				handled = servlet.doGet(request, response);
			}
			else {
				handled = servlet.doPost(request, response);
			}
			if (handled) {
				response.sendResponse();
			}
			else {
				response.sendError(404);
			}
		}
		catch (IOException e) {
			Log.log(this, "IOException sending MDH response: " + e.getMessage(), 4, 8192);
		}
		catch (RuntimeException e) {
			Log.log(this, "Failure handling MDH request: " + e, 4, 8192);
		}
		finally {
			response.close();
		}
	}
}
