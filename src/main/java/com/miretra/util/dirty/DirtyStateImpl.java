/*
 * Holds a dirty flag and notifies each registered listener, in the order added, when setDirty
 * really changes the value.
 */
package com.miretra.util.dirty;

import java.util.ArrayList;
import java.util.List;

public class DirtyStateImpl implements DirtyState {
    
    private boolean dirty;
    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    private final List listeners = new ArrayList();
    
    public DirtyStateImpl(boolean dirty) {
        this.dirty = dirty;
    }
    
    
    public final void addListener(StateListener sl) {
        listeners.add(sl);
    }
    
     public final void removeListener(StateListener sl) {
        listeners.remove(sl);
    }
    
    public final boolean isDirty() {
        return dirty;
    }
    
    public final void setDirty(boolean dirty) {
        // Setting the current value again does nothing. The field is updated before notifying, so
        // listeners calling isDirty see the new value.
        if (this.dirty != dirty) {
                        
            this.dirty = dirty;
            
            for(int i = 0; i < listeners.size(); i++)
                ((StateListener)listeners.get(i)).statusChanged(this);
            
        }
    }
    
}
