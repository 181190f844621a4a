package net.syralia.util.net;

/**
 * URL helpers.
 */
public class URLUtil {
	private static final String HANDLER_PACKAGES = "java.protocol.handler.pkgs";

	private URLUtil() {
	}

	/**
	 * Adds a package to the URL handler search path: a URL of protocol p is then handled by
	 * pkg.p.Handler.
	 */
	public static synchronized void addHandlerPackage(String pkg) {
		String pkgs = System.getProperty(HANDLER_PACKAGES);
		if (pkgs == null || pkgs.length() == 0) {
			System.setProperty(HANDLER_PACKAGES, pkg);
		}
		else if (!("|" + pkgs + "|").contains("|" + pkg + "|")) {
			System.setProperty(HANDLER_PACKAGES, pkgs + "|" + pkg);
		}
	}
}
