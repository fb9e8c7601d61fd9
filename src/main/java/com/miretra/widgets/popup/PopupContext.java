/*
 * Carries one popup request from a machine to the contributors. The triggering mouse event and the
 * builder are fixed when the context is created. A machine's resolveTarget fills in the target,
 * value and offsets before the menu is built. The offsets default to 0 and are added to the event
 * position when the menu is shown.
 */
package com.miretra.widgets.popup;

import java.awt.Component;
import java.awt.event.MouseEvent;

public class PopupContext {

    protected final MouseEvent event;
    /**
     * Holds the builder that created this context through createContext.
     */
    protected final PopupMenuBuilder machine;


    private Object target;
    private Object value;
    private int offsetX = 0, offsetY = 0;


    public PopupContext(PopupMenuBuilder machine, MouseEvent event) {
        this.machine = machine;
        this.event = event;
    }

    public final PopupMenuBuilder getMachine() {
        return machine;
    }
    
    
    public final MouseEvent getEvent() {
        return event;
    }

    public final Component getComponent() {
        return event.getComponent();
    }

    public final Object getTarget() {
        return target;
    }

    public final Object getValue() {
        return value;
    }
    
    public final int getOffsetX() {
        return offsetX;
    }
    
    public final int getOffsetY() {
        return offsetY;
    }

    public final void setTarget(Object target) {
        this.target = target;
    }

    public final void setValue(Object value) {
        this.value = value;
    }
    
    public final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }
    
    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }    
    
}
