/*
 * Prints one line to a stream each time a watched dirty flag changes. Construction registers the
 * logger with the state, so no separate addListener call is needed.
 */
package com.miretra.util.dirty;

import java.io.PrintStream;

public class DirtyLogger implements StateListener {
    
   private final String label;
   private final PrintStream out;
    
    public DirtyLogger(DirtyState state) {
        // The default label is the state's own string form, and output goes to standard out.
        this(state, System.out, state.toString());
    }
    
    public DirtyLogger(DirtyState state, PrintStream out, String label) {
        this.label = label;
        this.out = out;
        
        state.addListener(this);
    }
    
    public void statusChanged(DirtyState state) {
        
        out.print("=====> DIRTY STATE CHANGED TO ");
        out.print(state.isDirty());
        out.print(" ON ");
        out.println(label);
        
    }
    
}
