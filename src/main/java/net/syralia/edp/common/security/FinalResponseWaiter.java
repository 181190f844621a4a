package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class FinalResponseWaiter implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public FinalResponseWaiter(Security security) {
        this.security = security;
    }

    /**
     * The arriving message is handed unchanged to Security.checkFinalResponse; nothing here
     * inspects it.
     */
    public void execute(Message message) {
    	security.checkFinalResponse(message);
    }

    /**
     * Can't process at this point. We have to wait for the FinalResponse message to arrive
     */
    public boolean process() {
        return false;
    }

	public String toString() {
		return "FinalResponseWaiter";
	}
}
