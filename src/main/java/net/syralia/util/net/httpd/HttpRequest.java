package net.syralia.util.net.httpd;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * A request received by the built-in HTTP server, read from a JDK HttpExchange. The body is read
 * once and kept, so parameters taken from a form body leave it available to getMsgBody.
 */
public class HttpRequest {

	private static final String FORM_TYPE = "application/x-www-form-urlencoded";

	private HttpExchange exchange;
	private byte[] body = null;
	private Map parameters = null;

	public HttpRequest(HttpExchange exchange) {
		this.exchange = exchange;
	}

	/**
	 * The URL the client asked for, without the query string.
	 */
	public String getRequestURL() {
		String host = getHeader("Host");
		if (host == null) {
			host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
		}
		return "http://" + host + exchange.getRequestURI().getRawPath();
	}

	/**
	 * The first value of the parameter in the query string or, for a form body, in the body; null
	 * when there is none.
	 */
	public String getParameter(String name) throws IOException {
		if (parameters == null) {
			parameters = new HashMap();
			addParameters(exchange.getRequestURI().getRawQuery());
			if (getContentType().startsWith(FORM_TYPE)) {
				addParameters(new String(getMsgBody(), StandardCharsets.UTF_8));
			}
		}
		return (String) parameters.get(name);
	}

	/**
	 * The Content-Type header, or an empty string when the request has none.
	 */
	public String getContentType() {
		String type = getHeader("Content-Type");
		return (type == null) ? "" : type;
	}

	public byte[] getMsgBody() throws IOException {
		if (body == null) {
			InputStream in = exchange.getRequestBody();
			body = in.readAllBytes();
		}
		return body;
	}

	/**
	 * The protocol of the request line, e.g. "HTTP/1.1".
	 */
	public String getProtocol() {
		return exchange.getProtocol();
	}

	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/**
	 * Ends the reading of the request body.
	 */
	public void close() {
		try {
			exchange.getRequestBody().close();
		}
		catch (IOException e) {
		}
	}

	private void addParameters(String text) {
		if (text == null) {
			return;
		}
		String[] fields = text.split("&");
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].length() == 0) {
				continue;
			}
			int eq = fields[i].indexOf('=');
			String name = (eq == -1) ? fields[i] : fields[i].substring(0, eq);
			String value = (eq == -1) ? "" : fields[i].substring(eq + 1);
			try {
				name = URLDecoder.decode(name, StandardCharsets.UTF_8);
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e) {
				continue;
			}
			if (!parameters.containsKey(name)) {
				parameters.put(name, value);
			}
		}
	}
}
