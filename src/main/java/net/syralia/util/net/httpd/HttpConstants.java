package net.syralia.util.net.httpd;

/**
 * Constants of the built-in HTTP server.
 */
public interface HttpConstants {
}
