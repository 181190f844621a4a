/*
 * A State step whose execute ignores its message and calls sendDeviceID on the shared Security.
 * Its process returns true, and toString supplies the name that StateMachine.toString lists.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class DeviceIDSender implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public DeviceIDSender(Security security) {
        this.security = security;
    }

    public void execute(Message message) {
        security.sendDeviceID();
    }


    public boolean process() {
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "DeviceIDSender";    	
    }
}
