/*
 * A State step whose execute ignores its message and calls sendForm on the shared Security. Its
 * process returns true, unlike the waiter states.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class FormSender implements State {
    
    private Security security;
    
    /**
     * @param security
     */
    public FormSender(Security security) {
        this.security = security;
    }

    public void execute(Message message) {
    	security.sendForm();
    }
    
    public boolean process() {
        return true;
    }

    public String toString() {
        return "FormSender";    	
    }
}
