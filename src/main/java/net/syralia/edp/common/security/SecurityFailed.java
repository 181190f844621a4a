/*
 * A State step whose execute ignores its message and calls Security.freezeStateMachine, and whose
 * process returns false. A frozen StateMachine reports no further states from hasNext or next.
 */
package net.syralia.edp.common.security;

import net.syralia.edp.common.message.Message;

public class SecurityFailed implements State{
	
	private Security security;
	
	/**
	 * @param security
	 */
	public SecurityFailed(Security security) {
		this.security = security;
	}

 	public void execute(Message message) {
 		security.freezeStateMachine();
 	}

 	public boolean process() {
 		return false;
 	}

 	/* (non-Javadoc)
 	 * @see java.lang.Object#toString()
 	 */
 	public String toString() {
 		return "SecurityFailed";
 	}
}
