package net.syralia.dc.server;

import java.io.IOException;
import java.net.Socket;

import net.syralia.protocol.common.ListeningControl;
import net.syralia.util.log.Log;
import net.syralia.util.net.SocketServer;
import net.syralia.util.net.SocketStream;

/*
 * This is the server-side object that listens for DirectConnect messages to be
 * delivered over a DirectConnectTransport.
 */
public class DirectConnectListeningControl
        implements ListeningControl {

    public static final int DC_DEFAULT_PORT = 3199;

    /**
     * Never changed in this class, so enabled() always returns true.
     */
    private boolean usingDC = true;

    private SocketServer socketServer;

    // The given listener
    private DirectConnectListener listener;

    public DirectConnectListeningControl() {
        setListener(null);
    }

    /** Is this DirectConnect listener enabled?
     */
    public boolean enabled() {
        return usingDC;
    }

    /** Set the listener for this DirectConnectListening Control.
     */
    public void setListener(DirectConnectListener listener) {
        // A null listener is replaced by a no-op one, so the accept handler can call newConnection
        // without a null check.
        this.listener = listener;
        if (this.listener == null) {
            this.listener = new DirectConnectListener() {
                public void newConnection(DirectConnectTransport dct) {
                }
            };
        }
    }

    /*
     * Releases connections or connecting resources.
     */
    public void stop() {
        // socketServer is cleared, so a later start() listens again.
        if (socketServer != null) {
            socketServer.stop();
            socketServer = null;
        }
    }

    /**
     * Start listening on the default port for
     * direct connects to be delivered.
     */
    public void start() {
        start(DC_DEFAULT_PORT);
    }

    /**
     * Start listening on the specified port for
     * direct connects to be delivered.
     */
    public void start(int port) {
        Log.log(this, ">>>>>>>" + "Listen for DC connections at: " + port);
        // Only the first start() after construction or stop() creates a server. Later calls, even
        // with another port, only log the message.
        if (socketServer == null) {
            try {
                socketServer = new SocketServer(port,
                    new SocketServer.Handler() {
                        public void handle(Socket sock) {
                            // The transport's thread is already running when the listener hears
                            // about it.
                            DirectConnectTransport dct = handleNewSocket(sock);
                            listener.newConnection(dct);
                        }
                    });
            } catch (IOException ioex) {
                // Only the message of the IOException is kept in the unchecked exception, not its
                // stack trace.
                throw new RuntimeException("Failure to connect: "
                        + ioex.getMessage());
            }
        }
    }

    /**
     * Each accepted socket gets its own transport and its own thread running that transport's
     * receive loop.
     */
    private DirectConnectTransport handleNewSocket(Socket sock)  {
        DirectConnectTransport dct
                = new DirectConnectTransport(new SocketStream(sock));
        Thread t = new Thread(dct);
        t.setName("dct" + dct);
        t.start();
        return dct;
    }

}
