package net.syralia.edp.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.syralia.edp.common.SecuritySchemeSource;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.common.TransportFactory;
import net.syralia.util.loader.PluginFinder;
import net.syralia.util.log.Log;

/**
 * DeviceProtocol factory.
 *
 *         </p>
 *         <p/>
 *         This factory creates and initializes DeviceProtocol objects that can
 *         be used by ProtocolManager classes.
 */
public class DeviceProtocolFactory {

    // used by all protocols created by this factory
    private static SecuritySchemeSource securitySource = new DefaultSecuritySource();
    /**
     * Passed as-is to every protocol this factory creates, so protocols created before
     * setProtocolContext is called get null.
     */
    private static ProtocolContext context;

    // maps transport names to TransportFactory instances
    private static Map transportFactories = new HashMap();

    private static DeviceProtocol theDeviceProtocol = null;

    /**
     * Stays null until the first listener is added, and goes back to null after
     * clearConnectionStateListener. create checks for null before copying the listeners.
     */
    private static List connStateListeners = null;

    /**
     * Set the security scheme source to use in every protocol created by this
     * factory. If no security scheme source is provided, a
     * DefaultSecuritySource is used.
     *
     * @param ss security scheme source
     */
    public static void setSecuritySchemeSource(SecuritySchemeSource ss) {
        // Only protocols created after this call get the new source. Protocols already created
        // keep the one they were given.
        securitySource = ss;
    }

    /**
     * Set the protocol context to use in every protocol created by this
     * factory.
     *
     * @param c user context that can be use by EDP facilities
     */
    public static void setProtocolContext(ProtocolContext c) {
        context = c;
    }

    /**
     * Add a transport type to this factory that will be used by ProtocolManager
     * implementations to create transports.
     *
     * @param name      transport name
     * @param transport TransportFactory implementation to use to create
     *                  transports of this type
     */
    public static void addTransportFactory(String name, TransportFactory transport) {
        // Registering a name that already exists replaces the earlier factory.
        transportFactories.put(name, transport);
    }

    /**
     * Remove a transport type from this factory.
     *
     * @param name the transport name to remove
     */
    public static void removeTransportFactory(String name) {
        transportFactories.remove(name);
    }

    /**
     * Retrieve the TransportFactory for the given transport name.
     *
     * @param name the name of the transport to retrieve the factory for
     * @return the TransportFactory used to create transports of the given name
     */
    public static TransportFactory getTransportFactory(String name) {
        return (TransportFactory) transportFactories.get(name);
    }

    /**
     * Get a list of all the defined transport factory names. These names can
     * be used in a call to getTransportFactory().
     *
     * @return a List of transport factory names.
     * @see DeviceProtocolFactory#getTransportFactory(String)
     */
    public static List getTransportFactoryNames() {
        // Returns a copy, so the caller can change the list without affecting the registered
        // factories.
        return new ArrayList(transportFactories.keySet());
    }

    /**
     * Builds a transport first. Throws RuntimeException if the name is unknown or its factory
     * returns no transport.
     */
    public static DeviceProtocol create(String transportName, boolean initiator) {
        return create(getTransport(transportName), initiator);
    }

    /**
     * Create a transport for use in a DeviceProtocol of the given type.
     *
     * @param key the name that denotes the type of protocol transport to create
     * @return a ProtocolTransport
     */
    public static ProtocolTransport getTransport(String key) {
        // Both failures are logged and thrown as unchecked exceptions, so callers never receive a
        // null transport.
        TransportFactory transportFactory = getTransportFactory(key);
        if (transportFactory == null) {
            String error = "Transport factory '" + key + "' not found.";
            log(error);
            throw new RuntimeException(error);
        }

        ProtocolTransport transport = transportFactory.getTransport();
        if (transport == null) {
            String error = "Transport factory '" + key + "' unable to create "
                    + "transport.";
            log(error);
            throw new RuntimeException(error);
        }
        return transport;
    }

    /**
     * Create a DeviceProtocol on the given transport with all registered
     * facilities added.
     *
     * @param transport the transport the protocol will use
     * @param initiator passed on to the DeviceProtocol constructor
     * @return the new DeviceProtocol
     */

    public static DeviceProtocol create(ProtocolTransport transport, boolean initiator) {
        // create the device protocol
        DeviceProtocol p = new DeviceProtocol(context, initiator);
        
        
        // we want the FacilitiesRegistry to be synchronized while we loop
        // through all the facilities; but we don't want to make the registrys
        // getFacilities() method synchronized since we just want it to return
        // an iterator, so we'll synchronize on the registry variable
        FacilitiesRegistry r = getRegistry();
        // Only other code that also synchronizes on the registry is held off while the facilities
        // are iterated.
        synchronized (r) {
            Iterator facilities = r.getFacilities();
            while (facilities.hasNext()) {
                String name = (String) facilities.next();
                
                // get the facility information, and create the facility
                RegisteredFacility fac = r.getFacility(name);
                // A class that cannot be loaded or instantiated yields null. That facility is then
                // skipped and the protocol is still created without it.
                Facility f = createFacility(fac.getClassName());

                // createFacility returns null if the class could not be
                // instantiated
                if (f != null) {
                    // add the facility to the device protocol
                    p.add(fac.getSubchannel(), f, name);
                } else {
                    log("Unable to create facility: " + name);
                }
            }
        }

        // set up special ConnectionControl listeners
        getCC(p).setRedirectReportListener(p);
        // These calls need the facility registered as Facility_CC, so they must come after the
        // loop that adds the facilities.
        getCC(p).setConnectionReportListener(p);

        // set the transport in the new protocol
        p.setTransport(transport);

        // set the securitySource
        p.setSecuritySchemeSource(securitySource);

        if (connStateListeners != null) {
            for (Iterator cslIt = connStateListeners.iterator(); cslIt.hasNext();) {
                // Listeners are copied in registration order, but only when the protocol is
                // created. Listeners added later reach only protocols created afterwards.
                p.addConnectionStateListener((ConnectionStateListener) cslIt.next());
            }
        }

        return p;
    }

    /**
     * Creates a protocol that is not the initiator.
     */
    public static DeviceProtocol create(ProtocolTransport transport) {
        return create(transport, false);
    }

    // get a FacilitiesRegistry
    private static FacilitiesRegistry getRegistry() {
        return FacilitiesRegistry.getInstance();
    }

    /**
     * Any exception from loading or instantiating the class is logged and turned into null, which
     * create treats as "skip this facility".
     */
    private static Facility createFacility(String name) {
        try {
            Class c = Class.forName(name);
            return (Facility) PluginFinder.getInstance().getInstance(c);
        } catch (Exception e) {
            Log.log(null, "DPF.create: " + e.toString(), 4, 8192);
        }

        return null;
    }

    public static void addConnectionStateListener(ConnectionStateListener csl) {
        // The list is created lazily on the first add.
        if (connStateListeners == null) {
            connStateListeners = new ArrayList();
        }
        connStateListeners.add(csl);
    }

    public static void removeConnectionStateListener(ConnectionStateListener csl) {
        if (connStateListeners == null) {
            // trying to remove something that doesn't exist
            // nothing to do
            return;
        }
        // indexOf matches by equals and only the first match is removed. A listener added twice
        // stays registered once.
        int idx = connStateListeners.indexOf(csl);
        if (idx == -1) {
            // listener not found to be removed
            // nothing to do
            return;
        }

        connStateListeners.remove(idx);
    }

    public static void clearConnectionStateListener() {
        if (connStateListeners == null) {
            // trying to remove all listeners that doesn't exist
            // nothing to do
            return;
        }
        connStateListeners.clear();
        // Resetting to null makes create skip the listener loop entirely.
        connStateListeners = null;
    }

    // simple format of the exception with added information string
    private static String errorString(String msg, Exception e) {
        return e.toString() + ": " + msg;
    }

    private static ConnectionControl getCC(DeviceProtocol p) {
        // FacilitiesFactory registers a ConnectionControl under this name. Any other class
        // registered here fails this cast.
        return (ConnectionControl) getFacility(p, "Facility_CC");
    }

    private static Facility getFacility(DeviceProtocol p, String name) {
        return p.getFacility(name);
    }

    // simple logging method to eliminate multiline statement
    private static void log(String msg) {
        Log.log(null, msg, 8, 9220);
    }

}
