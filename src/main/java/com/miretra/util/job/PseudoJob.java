/*
 * A Job whose execute always throws UnsupportedOperationException, so running it fails. It can
 * only serve as a Job that carries a name, flags, listeners and cancel state.
 */
package com.miretra.util.job;

public class PseudoJob extends Job {
    
    public PseudoJob(String name, boolean interruptible, boolean repeatable) {
        super(name, interruptible, repeatable);
    }
    
    protected Object execute() throws Exception {
        throw new UnsupportedOperationException("The PseudoJob class is only intended for use where execute is not being invoked directly!?");
    }
    
}
