/*
 * Builds the facility table used by FacilitiesRegistry.getInstance. Each facility name maps to a
 * subchannel number and an implementing class, and DeviceProtocolFactory instantiates these for
 * every new DeviceProtocol. The registry keys entries by name, so registering a name twice keeps
 * only the last entry.
 */
package net.syralia.edp.server;

public class FacilitiesFactory {

    private static final int SC_PIO = 0x0000;
    private static final int SC_MP = 0x0010;
    private static final int SC_TS_START = 0x0020;
    private static final int SC_FS = 0x0040;
    private static final int SC_DBG = 0x0050;
    private static final int SC_LOG = 0x0060;
    private static final int SC_FW = 0x0070;
    private static final int SC_DDI = 0x0080;
    private static final int SC_RCI = 0x00A0;

    /**
     * Loopback and connection control sit at the top of the 16-bit subchannel range.
     */
    private static final int SC_DLOOP = 0xFF00;
    private static final int SC_LOOP = 0xFF01;
    private static final int SC_CC = 0xFFFF;

    public static FacilitiesRegistry create() {
        FacilitiesRegistry r = new FacilitiesRegistry();

        r.register("Facility_MP", new RegisteredFacility(SC_MP,
                MessagePassing.class));
        // one transparent serial facility per name, on consecutive subchannels
        for (int i = 0; i < EDPDeviceConnection.FAC_TS.length; ++i) {
            // Names run upward from 0x20, so the third name, at index 2, lands on subchannel 0x22.
            r.register(EDPDeviceConnection.FAC_TS[i], new RegisteredFacility(
                    SC_TS_START + i, TransparentSerial.class));
        }
        r.register("Facility_RCI", new RegisteredFacility(SC_RCI,
                RCIFacility.class));
        r.register("Facility_DDI", new RegisteredFacility(SC_DDI,
                DDIFacility.class));
        r.register("Facility_CC", new RegisteredFacility(SC_CC,
                ConnectionControl.class));
        r.register("Facility_LOG", new RegisteredFacility(SC_LOG,
                Logging.class));
        r.register("Facility_LOOP", new RegisteredFacility(SC_LOOP,
                Loopback.class));
        r.register("Facility_DLOOP", new RegisteredFacility(SC_DLOOP,
                LoopBackFacility.class));

        // The configuration facility takes the SC_FS subchannel.
        r.register("Facility_CFG", new RegisteredFacility(SC_FS,
                Configuration.class));
        r.register("Facility_PIO", new RegisteredFacility(SC_PIO, PIO.class));

        return r;
    }
}
