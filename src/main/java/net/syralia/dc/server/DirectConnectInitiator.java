package net.syralia.dc.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import net.syralia.protocol.common.ConnectionInitiator;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.util.log.Log;
import net.syralia.util.net.SocketStream;

/*
 * This is the client-side object that creates a DirectConnect transport to
 * deliver CCP messages.
 */
public class DirectConnectInitiator implements ConnectionInitiator {

    public void connect(ConnectionProperties cp) throws Exception {
        InetAddress ia = cp.getInetAddress();
        int port = cp.getPort();
        String iaString = ia.getHostName();
        // If the host name has a colon, a numeric remainder after the first colon replaces the
        // configured port. A non-numeric remainder is ignored and the configured port stays.
        int colonIndex = iaString.indexOf(":");
        if (colonIndex != -1) {
            try {
                port = Integer.parseInt(iaString.substring(colonIndex + 1,
                        iaString.length() ));
            } catch (NumberFormatException e) {
            }
        }
        logMessage("Opening: " + ia.getHostName() + ":" + port);
        // open() catches and logs every failure and answers null, which is thrown on here.
        if (open(ia.getHostAddress(), port) == null) {
            throw new IOException("Failure to connect: " + ia.getHostName() + ":" + port);
        }
    }

    /*
     * Creates the connection to the remote ccp server.
     */
    public DirectConnectTransport open(String host, int port) {
        // Stays null when the socket or the transport cannot be created. The cause is only logged.
        DirectConnectTransport dct = null;
        try {
            dct = handleNewSocket(new Socket(host, port));
        } catch (Exception e) {
            logMessage(e.toString());
        }

        return dct;
    }

    /*
     * Creates the connection to the remote ccp server.
     */
    public static DirectConnectTransport connect(String host, int port) {
        DirectConnectInitiator dci = new DirectConnectInitiator();
        return dci.open(host, port);
    }

    private void logMessage(String s) {
        Log.log(this, s, 2, 8196);
    }

    /**
     * Each transport runs its receive loop on its own new thread, named "dct" plus the transport's
     * toString. The thread starts before the transport is returned.
     */
    private DirectConnectTransport handleNewSocket(Socket sock)  {
        logMessage("Handling a new DC connection.");
        DirectConnectTransport dct
                = new DirectConnectTransport(new SocketStream(sock));
        Thread t = new Thread(dct);
        t.setName("dct" + dct);
        t.start();
        return dct;
    }

}
