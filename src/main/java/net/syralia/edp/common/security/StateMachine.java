package net.syralia.edp.common.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hands out the added states in insertion order. Freezing stops it for good, since start() does
 * not clear frozen.
 */
public class StateMachine {
    
    private boolean frozen;
    private Iterator stepper;
    private List states;
    private String name;
    private Security security;
    
    /**
     * Creates a machine with an empty ArrayList of states.
     * @param name
     * @param security
     */
    public StateMachine(String name, Security security) {
    	this.name = name;
    	this.security = security;
        frozen = false;
        states = new ArrayList();
    }
    
    /* stop handing out further states */
    public void freeze() {
    	frozen = true;
    }
    
    /**
     * Add the specified State to the internal List of states.
     * @param state
     */
    public void add(State state) {
        // Add states before start(). Changing the list afterwards makes the ArrayList iterator
        // throw ConcurrentModificationException on the next step.
        states.add(state);
    }
    
    /**
     * Tell this machine to start itself at beginning of list of states.
     */
    public void start() {
        stepper = states.iterator();
    }
    
    /**
     * Simple check for at least one more State. Returns false once the
     * machine has been frozen or all states have been run.
     * @return true if another State is available
     */
    public boolean hasNext() {
        // start() must run first, because stepper is null until then.
        return stepper.hasNext() && frozen == false;
    }
    
    /**
     * Returns null once the states are used up or the machine is frozen.
     */
    public State next() {
        if (hasNext()) {
            return (State)stepper.next();
        }
        else {
            return null;
        }
    }
    
    public String toString() {
        Iterator i = states.iterator();
        StringBuilder buf = new StringBuilder();
        buf.append(name + "\n\t");
        while(i.hasNext()) {
            buf.append(i.next().toString() + "\n\t");
        }
        return  buf.toString();
    }
}
