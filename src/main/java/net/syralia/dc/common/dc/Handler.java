package net.syralia.dc.common.dc;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import net.syralia.util.net.URLUtil;

/**
 * The URL handler that handles DC URLS. Returns null and doesn't do anything.
 */
public class Handler extends URLStreamHandler {

    /**
     * Every connection request on a "dc" URL gets null back, so callers get no URLConnection to
     * read from.
     */
    protected URLConnection openConnection(URL u) {
        return null;
    }

    /**
     * Registers the parent package, because handler lookup appends the protocol name and
     * ".Handler" to it.
     */
    public static void install() {
        // Register the package that holds this URL handler
        URLUtil.addHandlerPackage("net.syralia.dc.common");
    }

}
