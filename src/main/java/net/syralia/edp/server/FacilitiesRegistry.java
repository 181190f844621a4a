package net.syralia.edp.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of available facilities. This class can be used to obtain
 * information about available facilities, e.g. when instantiating
 * DeviceProtocol objects.
 * <p/>
 * A shared instance is obtained with the getInstance() method.
 *
 * @see DeviceProtocol
 * @see Facility
 */
public class FacilitiesRegistry {
    private static FacilitiesRegistry instance = null;

    private Map facilities = new HashMap();

    /**
     * Get an instance of this registry.
     *
     * @return FacilitiesRegistry
     */
    public static synchronized FacilitiesRegistry getInstance() {
        if (instance == null) {
            // The registry is built lazily on the first call and then shared by every caller.
            instance = FacilitiesFactory.create();
        }

        return instance;
    }

    protected FacilitiesRegistry() {
    }

    public RegisteredFacility getFacility(String name) {
        RegisteredFacility rv = (RegisteredFacility) facilities.get(name);

        // if someone made a mistake registering the facility, we'll catch it
        // here instead of causing null pointer elsewhere
        if (rv == null) {
            // Unknown names throw instead of returning null.
            throw new RuntimeException("Facility not registered: " + name);
        }

        return rv;
    }

    public void register(String name, RegisteredFacility rf) {
        // Registering a name that already exists replaces the earlier entry.
        facilities.put(name, rf);
    }

    public Iterator getFacilities() {
        // The iterator runs over the live key set. Registering a facility while it is in use can
        // make a HashMap iterator fail, so DeviceProtocolFactory locks the registry while
        // iterating.
        return facilities.keySet().iterator();
    }
}
