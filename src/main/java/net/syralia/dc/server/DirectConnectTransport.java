package net.syralia.dc.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.EventTracker;
import net.syralia.protocol.common.ProtocolEvent;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.server.ConnectionReport;
import net.syralia.protocol.server.DeviceConnection;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.protocol.server.TrafficReport;
import net.syralia.util.BlockingQueue;
import net.syralia.util.PropertiesManager;
import net.syralia.util.io.BidirectionalStream;
import net.syralia.util.io.InputStreamUtil;
import net.syralia.util.log.Log;
import net.syralia.util.log.ThreadLogInfo;

/**
 * This is a protocol transport that works over a direct
 * connection (not HTTP over the internet).
 */
public class DirectConnectTransport implements ProtocolTransport,
    						       DeviceConnection,
                                               Runnable  {

    // Whether debug messages are turned on
    private boolean debugEnabled;

    /**
     * Listeners are only stored. Nothing in this class ever calls them.
     */
    private List stateListeners;

    // Protocol version being used
    private int version;

    // Current device type
    private String deviceType;

    // The stream to use to communicate
    private BidirectionalStream stream;

    // The Input stream
    private InputStream is;

    // The Output stream
    private OutputStream os;

    // The object that waits and processes replies to commands
    private ReplyWaiter waiter;

    // The object that handles replies from this DirectConnectTransport
    private ReplyHandler handler;

    // The traffic report
    private TrafficReport traffic;

    // Connection report
    private ConnectionReport connReport;

    private EventTracker eventTracker;

    private DeviceIdentifier deviceID;

    // Queue held for received replies
    private BlockingQueue queue;

    // The current destination object
    private URL destination;

    private Date startTime;

    /**
     * Every transport starts in the waiting state, where isOpen() is false, sends are allowed and
     * receive exceptions are swallowed. A null waiter and handler are replaced by defaults, so
     * those fields are never null.
     */
    public DirectConnectTransport() {
        stateListeners = new ArrayList();
        // Read once per transport. Only the exact string "true" turns on event tracking.
        debugEnabled = "true".equals(
            PropertiesManager.getInstance().
            getProperty("server.debug.messages"));
        setState(new TransportWaiting());

        connReport = new ConnectionReport();
        traffic = new TrafficReport();
        queue = new BlockingQueue();
        eventTracker = new EventTracker();
        setReplyWaiter(null);
        setReplyHandler(null);
        startTime = new Date();
    }

    public DirectConnectTransport(BidirectionalStream stream) {
	// this() must run first so the state, reports, queue and defaults exist before the stream is
	// attached.
	this();
        setBidirectionalStream(stream);
    }

    /**
     * Connect with the properties specified.
     */
    public void connect(ConnectionProperties cp) throws Exception {
    }

    /**
     * Add an event to the event list, so that it can be
     * displayed later.
     */
    public void addEvent(ProtocolEvent event) {
        // When debug is off, events are dropped and dumpEventList prints nothing.
        if (debugEnabled) {
            eventTracker.add(event);
        }
    }

    public void dumpEventList() {
        if (debugEnabled) {
            Log.log(this, eventTracker.toString(),
                    1, 8196 );
        }
    }

    /** Get the connection report held by this transport.
     */
    public ConnectionReport getConnectionReport() {
        return connReport;
    }

    /** Set the connection report used to report the connection status.
     */
    public void setConnectionReport(ConnectionReport report) {
        this.connReport = report;
    }

    /** Get the CCP version used by this transport.
     */
    public int getVersion() {
        return version;
    }

    /** Set the CCP version to use.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /** Add a connection state listener.
     */
    public void addConnectionStateListener(ConnectionStateListener csl) {
        stateListeners.add(csl);
    }

    /**
     * Set the destination url of this connection.
     */
    public void setDestination(URL u) {
        this.destination = u;
    }

    /**
     * Return the Input Stream for this direct connection.
     */
    public InputStream getInputStream() {
        return is;
    }

    /**
     * Set the ReplyWaiter for this transport.
     */
    public void setReplyWaiter(ReplyWaiter waiter) {
        // The default waiter always returns null, so receive() queues nothing and the run loop
        // just spins.
        this.waiter = waiter;
        if (this.waiter == null) {
            this.waiter = new NullReplyWaiter();
        }
    }

    /**
     * Set the ReplyHandler that will handle replies.
     */
    public void setReplyHandler(ReplyHandler handler) {
        this.handler = handler;
        if (this.handler == null) {
            // The default handler reports every message as handled, so no "No handler" warning is
            // ever logged for it.
            this.handler = new ReplyHandler() {
                public boolean handle(byte[] msg) {
                    return true;
                }
                public String getName() { return ""; }
            };
        }
    }

    /**
     * Set the Bidirectional Stream used by this direct connection
     */
    public void setBidirectionalStream(BidirectionalStream stream) {
        this.stream = stream;
        try {
            // If either getter throws, the failing stream field keeps its old value (null on a new
            // transport) and the error is only logged.
            this.is = this.stream.getInputStream();
            this.os = this.stream.getOutputStream();
        } catch (IOException ioex) {
            Log.log(this, "Couldn't get Input or Output Stream: "
                    + ioex.getMessage(),
                    4, 2116);
        }
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Register this device connection with the device connection manager.
     */
    private void notifyNewConnection() {
        getDCM().addDeviceConnection(deviceID, this);
    }

    private DeviceConnectionManager getDCM() {
        return DeviceConnectionManager.getInstance();
    }

    /**
     * Run this transport.
     */
    public void run() {
        // Switching to the open state is what lets the loop below run. disconnect() ends it by
        // setting the closed state.
        ThreadLogInfo.setThreadLogInfo();
	setState(new TransportOpen());
        try {
            // Exits when disconnect() sets the closed state or when receive() throws IOException,
            // which happens only for failures in the open state.
            while (state.isOpen()) {
                receive(true);
            }
        } catch (IOException ioex) {
            Log.log(this, "Exception: " + ioex.toString(),
                4, 8192);
        }
	
        // Once the receive loop ends, unregister this connection
        getDCM().removeDeviceConnection(deviceID);
    }

    public void send(Command cmd) throws IOException {
        send(cmd.getCmd());
    }

    /**
     * Write the given bytes to the output stream.
     */
    public void send(byte[] command) throws IOException {

        // The state check comes before the null test, so sending even null on a closed transport
        // throws "Connection is closed."
        state.onSend();

        if (command != null) {
            os.write(command);
            // Counted only after write returns, so a failed write adds nothing to the traffic
            // report.
            traffic.incBytesOut(command.length);
        }
    }

    /**
     * Parses a received messages and dispatches the message accordingly.
     */
    private void processReplies() throws Exception  {
        // Drains every queued message on each receive, handling them in queue order on the calling
        // thread.
        while (queue.isEmpty() == false) {
            QueuedMessage qMsg = nextMessage();
            if (qMsg != null) {
                boolean handled = handler.handle(qMsg.getMsg());
                if (!handled) {
                    Log.log(this, "No handler processed the "
                        + "DirectConnectTransport reply.",
                        4, 8192);
                }
            }
        }
    }

    /**
     * Return the next message from the queue.
     */
    private QueuedMessage nextMessage() {
        try {
            // An interrupt yields null, and processReplies skips that entry.
            return (QueuedMessage) queue.get();
        } catch (InterruptedException iex) {
            return null;
        }
    }

    /**
     * Any exception from the waiter or handler, EOFException included, goes to the current state.
     * Only the open state rethrows it, and then it leaves as an IOException carrying just the
     * message.
     */
    public void receive(boolean block) throws IOException, EOFException {
        try {
            byte[] buf = waiter.receive(block);
            // A null buffer means nothing arrived. Queued replies are still processed.
            if (buf != null)
                queue.put(new QueuedMessage(buf));
            processReplies();
        } catch (Exception ex) {
            try {
                state.onException(ex);
            } catch (Exception e) {
                // Report the failure to the caller as an IOException
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Set the device ID associated with this connection
     */
    public void setDeviceID(DeviceIdentifier deviceID) {
        // Each call also registers this connection under the new ID. The run loop removes the
        // current ID when it ends.
        this.deviceID = deviceID;
        notifyNewConnection();
    }

    /**
     * get the Device ID associated with this connection
     */
    public DeviceIdentifier getDeviceID() {
        return deviceID;
    }

    /**
     * Get the device type
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Set the device type
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Get the destination url currently being used.
     */
    public URL getDestination() {
        return destination;
    }

    /**
     * Get the name of this transport.
     */
    public String getTransportName() {
        return "DC";
    }

    public void redirect(List destinations) {

    }

    /**
     * Start the transport.
     */
    public void start() {
    }

    /**
     * Stop the transport.
     */
    public void stop() {
    }

    /**
     * Writes are synchronized; the field is volatile, so isOpen() and onSend() see them without the
     * lock.
     */
    private synchronized void setState(TransportState state) {
        this.state = state;
    }
    
    public void disconnect() {
	// The state is closed before the stream, so a receive that fails because of the close is
	// swallowed and the loop ends on isOpen() being false instead of logging an error.
	setState(new TransportClosed());
	shutdownConnection();
    }

    /**
     * Get the traffic report.
     */
    public TrafficReport getTrafficReport() {
        return traffic;
    }

    /**
     * Shutdown the connection.
     */
    public void shutdownConnection() {
        try {
            // Does not change state. While the transport is still open, the next receive failure
            // is logged and ends run().
            stream.close();
        } catch (IOException ioex) {
            Log.log(this, "IOException closing stream: " + ioex.getMessage(),
                    4, 2564);
        }
    }

    /**
     * Close the underlying transport.
     */
    public void closeTransport() {
        try {
            // Unlike shutdownConnection, every exception is swallowed silently and nothing is
            // logged.
            stream.close();
        } catch (Exception ex) { }
    }

    /**
     * Check the number of bytes available to read from the current input
     * stream into this connection object.
     *
     * @return the number of bytes available.
     */
    public int available() throws IOException {
        return is.available();
    }

    /**
     * Read the specified number of bytes from the input stream.
     */
    public byte[] read(int numBytes) throws IOException {
        // Incoming traffic is counted by the length actually returned.
        byte[] data = InputStreamUtil.readExactly(is, numBytes);
        traffic.incBytesIn(data.length);
        return data;
    }

    /**
     * Has this connection been closed by the user?
     */
    public boolean closed() {
        // Also true in the waiting state before run() starts, not only after disconnect().
        return !state.isOpen();
    }

    /**
     * Has this connection been closed by the device?
     */
    public boolean closedByDevice() {
        // Always false. Device-side closes are not tracked here.
        return false;
    }


    /**
     * The reply waiter that is null.
     */
    class NullReplyWaiter implements ReplyWaiter {

        /**
         * Used when no waiter is set. It returns null on every call, whether blocking or not.
         */
        public NullReplyWaiter() { }

        public byte[] receive(boolean block) throws IOException {
            return null;
        }
    }

    /**
     * A convenience class for returning a queued message.
     */
    class QueuedMessage {
        private byte[] msg;

        public QueuedMessage(byte[] message) {
            this.msg = message;
        }

        public byte[] getMsg() {
            return msg;
        }
    }

    /**
     * States: waiting before run(), open inside run(), closed after disconnect(). They decide
     * whether sends fail, whether receive errors propagate and whether the loop keeps going.
     */
    interface TransportState {
        public void onSend() throws IOException;
        public void onException(Exception e) throws Exception;
        public boolean isOpen();
    } 

    /**
     * Receive errors are swallowed here and sends go through, so a transport that is not yet
     * running neither fails nor stops anything.
     */
    class TransportWaiting implements TransportState {
        public void onSend() throws IOException {
        }
        public void onException(Exception ex) throws Exception {
        }
        public boolean isOpen() {
            return false;
        }
    }

    /**
     * Sends fail, while receive errors are swallowed so the loop can end quietly on isOpen() being
     * false.
     */
    class TransportClosed implements TransportState {
        public void onSend() throws IOException {
            throw new IOException("Connection is closed.");
        }
        public void onException(Exception ex) throws Exception {
        }
        public boolean isOpen() {
            return false;
        }
    }

    class TransportOpen implements TransportState {
        public void onSend() throws IOException {
        }
        public void onException(Exception ex) throws Exception {
            Log.log(this, "Uncaught exception "
                          + "handling a DirectConnectTransport reply: " + ex,
                          4, 8192);
            // The rethrow makes receive() throw IOException, which ends the run loop and
            // unregisters the device.
            throw ex;
        }
        public boolean isOpen() {
            return true;
        }
    }
    
    private volatile TransportState state;

}
