/*
 * Runs the JDK's built-in HttpServer on a free loopback port and wraps each exchange in the
 * project's HttpRequest and HttpResponse. The handler echoes the id, seq and a parameters and the
 * raw body, joined by '|', so one POST shows where each parameter was taken from. The server is
 * created before each test and stopped after it.
 */
package net.syralia.util.net.httpd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpRequestTest {

	private HttpServer server;

	@BeforeEach
	void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			HttpRequest request = new HttpRequest(exchange);
			HttpResponse response = new HttpResponse(exchange);
			String text = request.getParameter("id") + "|" + request.getParameter("seq") + "|"
					+ request.getParameter("a") + "|" + new String(request.getMsgBody());
			response.setContentType("text/plain");
			response.setMsgBody(text.getBytes());
			response.sendResponse();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	private String post(String contentType, String body) throws Exception {
		java.net.http.HttpRequest request = java.net.http.HttpRequest
				.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/mdh/rx?id=ab%2Fc&seq=3"))
				.header("Content-Type", contentType).POST(BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, BodyHandlers.ofString()).body();
	}

	@Test
	void parametersComeFromTheQueryAndFromFormBodies() throws Exception {
		// With a form body, a comes from the body with + decoded to a space. seq keeps the query's
		// 3 over the body's 9, and the raw body can still be read afterwards.
		assertEquals("ab/c|3|b c|a=b+c&seq=9",
				post("application/x-www-form-urlencoded", "a=b+c&seq=9"));
		// Any other content type keeps the body out of the parameters, so a is null.
		assertEquals("ab/c|3|null|a=b", post("application/x-mdh", "a=b"));
	}
}
