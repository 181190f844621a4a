package net.syralia.edp.common.message;

import java.util.HashSet;
import java.util.Set;

import net.syralia.util.log.Log;

/**
 * This class is intended to safely recurse into
 * IncomingMessageReceivers and OutgoingMessageReceivers
 * by keeping track of objects previously visited,
 * thereby avoiding problems with cycles.
 * 
 * A ReceiverVisitor can be passed in to the constructor.
 * It will be called before each each node is visited
 * by this RecursiveReceiverVisitor.  If none is supplied,
 * a simple logger will be called.
 */
public class RecursiveReceiverVisitor implements ReceiverVisitor {
	
	/**
	 * Holds every non-null receiver already seen and is never cleared, so one instance serves a
	 * single walk.
	 */
	Set set = new HashSet();
	ReceiverVisitor v;
	
	public RecursiveReceiverVisitor() {
		this(new ReceiverVisitor() {
			public void visit(IncomingMessageReceiver visitee) {
				print(visitee);
			}
			public void visit(OutgoingMessageReceiver visitee) {
				print(visitee);
			}
			private void print(MessageComponent visitee) {
				Log.log(this, "Visiting " + (visitee != null ? visitee.toString() : "null"));
			}
		});
	}
	
	public RecursiveReceiverVisitor(ReceiverVisitor v) {
		this.v = v;
	}

	/**
	 * The delegate is called before apply, so a node is reported before anything that apply leads
	 * to. Null is reported but never recursed into.
	 */
	public void visit(IncomingMessageReceiver visitee) {
		if (visited(visitee) == false) {
			v.visit(visitee);
			if (visitee != null) {
				visitee.apply(this);
			}
		}
	}

	public void visit(OutgoingMessageReceiver visitee) {
		if (visited(visitee) == false) {
			v.visit(visitee);
			if (visitee != null) {
				visitee.apply(this);
			}
		}
	}

	/**
	 * Checks if he supplied Object is in the set.
	 * If not, places it in the set
	 * @param o the Object to check
	 * @return true if the Object was in the set previously,
	 *         false if not
	 */
	private boolean visited(MessageComponent o) {
		// Null is never recorded, so every null that is reached goes to the delegate again.
		if (o != null) {
			if (set.contains(o)) {
				return true;
			}
			else {
				set.add(o);
			}
		}
		return false;
	}
}
