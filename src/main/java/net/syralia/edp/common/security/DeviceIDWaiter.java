package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class DeviceIDWaiter implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public DeviceIDWaiter(Security security) {
        this.security = security;
    }

    /**
     * The arriving message is handed unchanged to Security.checkDeviceID; nothing here inspects
     * it.
     */
    public void execute(Message message) {
    	security.checkDeviceID(message);
    }

    /**
     * Can't process at this point. We have to wait for the DeviceID message to arrive
     */
    public boolean process() {
        return false;
    }

    public String toString() {
        return "DeviceIDWaiter";    	
    }
}
