/*
 * Contract for a boolean dirty flag whose changes can be observed by registered listeners.
 */
package com.miretra.util.dirty;

public interface DirtyState {
    
    public boolean isDirty();
    public void setDirty(boolean dirty);
    
    public void addListener(StateListener sl);
    public void removeListener(StateListener sl);
    
}
