package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class ChallengeWaiter implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public ChallengeWaiter(Security security) {
        this.security = security;
    }

    /**
     * The arriving message is handed unchanged to Security.checkChallenge; nothing here inspects
     * it.
     */
    public void execute(Message message) {
    	security.checkChallenge(message);
    }

    /**
     * Can't process at this point. We have to wait for the challenge message to arrive
     */
    public boolean process() {
        return false;
    }

    public String toString() {
        return "ChallengeWaiter";    	
    }    
}
