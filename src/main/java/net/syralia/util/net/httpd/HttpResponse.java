package net.syralia.util.net.httpd;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

/**
 * The response to an HttpRequest, written to a JDK HttpExchange. Status, content type and body are
 * collected until sendResponse or sendError sends them; a response is sent at most once.
 */
public class HttpResponse {

	private HttpExchange exchange;
	private int status = 200;
	private int contentLength = -1;
	private byte[] body = new byte[0];
	private boolean sent = false;

	public HttpResponse(HttpExchange exchange) {
		this.exchange = exchange;
	}

	public void sendError(int status) throws IOException {
		sendError(status, null);
	}

	/**
	 * Sends the status at once, with the text as a plain text body.
	 */
	public void sendError(int status, String text) throws IOException {
		this.status = status;
		setContentType("text/plain");
		setMsgBody((text == null) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
		contentLength = -1;
		sendResponse();
	}

	/**
	 * The JDK server writes its own reason phrase, so the text is not used.
	 */
	public void setStatus(int status, String text) {
		this.status = status;
	}

	public void setContentType(String type) {
		exchange.getResponseHeaders().set("Content-Type", type);
	}

	public void setContentLength(int length) {
		contentLength = length;
	}

	public void setMsgBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Sends the status, the headers and the body, then ends the exchange. Does nothing when the
	 * response was already sent or closed.
	 */
	public void sendResponse() throws IOException {
		if (sent) {
			return;
		}
		sent = true;
		int length = (contentLength >= 0) ? contentLength : body.length;
		exchange.sendResponseHeaders(status, (length == 0) ? -1 : length);
		OutputStream out = exchange.getResponseBody();
		if (length > 0) {
			out.write(body, 0, length);
		}
		exchange.close();
	}

	/**
	 * Ends the exchange. Before a response was sent this closes the connection without one.
	 */
	public void close() {
		sent = true;
		exchange.close();
	}
}
