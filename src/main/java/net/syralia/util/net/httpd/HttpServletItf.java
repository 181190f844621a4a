package net.syralia.util.net.httpd;

/**
 * A servlet of the built-in HTTP server: it is offered each request and tells whether it handled it.
 */
public interface HttpServletItf {
	public boolean doGet(HttpRequest request, HttpResponse response);
	public boolean doPost(HttpRequest request, HttpResponse response);
}
