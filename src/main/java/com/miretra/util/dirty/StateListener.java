/*
 * Callback that receives the state object after its dirty flag has changed.
 */
package com.miretra.util.dirty;

public interface StateListener {
    
    public void statusChanged(DirtyState ds);
    
}
