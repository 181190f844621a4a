/*
 * Provides a URL stream handler class for the en scheme and a static install hook that passes the
 * package prefix net.syralia.edp.common to URLUtil.addHandlerPackage.
 */
package net.syralia.edp.common.en;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import net.syralia.util.net.URLUtil;

public class Handler extends URLStreamHandler {

	/* (non-Javadoc)
	 * @see java.net.URLStreamHandler#openConnection(java.net.URL)
	 */
	protected URLConnection openConnection(URL url) {
		return null;
	}
	
	public static void install () {
		URLUtil.addHandlerPackage("net.syralia.edp.common");
	}

}
