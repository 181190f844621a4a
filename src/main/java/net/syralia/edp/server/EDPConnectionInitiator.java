/*
 * Opens an outgoing device connection. It connects a transport chosen by name, builds an
 * initiating DeviceProtocol on it, sets the device ID and destination URL on the protocol's
 * security layer, and runs the protocol on its own thread.
 */
package net.syralia.edp.server;

import net.syralia.edp.common.security.Security;
import net.syralia.protocol.common.ConnectionInitiator;
import net.syralia.protocol.common.ConnectionProperties;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.util.log.ThreadLogInfo;

public class EDPConnectionInitiator implements ConnectionInitiator {
    public static final String LISTENER_PROP = "connectionstatelistener";


    public void connect(ConnectionProperties cp) throws Exception {        
        final DeviceIdentifier identifier = cp.getDeviceIdentifier();
        final String url = cp.getURL();

        // Throws RuntimeException when no factory is registered under this name or the factory
        // yields no transport.
        final ProtocolTransport transport = DeviceProtocolFactory.getTransport(cp
                .getTransportName());
        transport.connect(cp);

        final DeviceProtocol dp = DeviceProtocolFactory.create(transport, true);
        Security security = dp.getSecurityLayer();

        // set device ID and destination URL
        security.setDeviceID(new DeviceID(identifier.toString()));
        security.setDestinationURL(url);

        dp.addConnectionStateListener((ConnectionStateListener) cp.getProperty(LISTENER_PROP));

        Thread t = new Thread(new Runnable() {
            public void run() {
                ThreadLogInfo.setThreadLogInfo();

                // transportClosed is called once run returns, while connect itself has already
                // returned as soon as the thread started.
                dp.run();

                dp.transportClosed();
            }
        });
        t.setName("AIC-" + identifier.toString());
        t.start();
    }

}
