/*
 * Turns mouse presses and releases on installed components into popup menus. For a popup-trigger
 * event it asks the builder for a context and lets the subclass resolve what was clicked. If a
 * value was found, it lets the subclass select it. It then asks the builder for a menu and shows
 * it later on the event thread, at the event position shifted by the context's offsets. Subclasses
 * supply resolveTarget and selectTarget for one kind of component.
 */
package com.miretra.widgets.popup;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * <p>Listens for pop-up events and displays a <code>JPopupMenu</code> at the appropriate time by delegating to a <code>PopupMenuBuilder</code>.</p>
 */
public abstract class PopupMachine {

    protected final PopupMenuBuilder builder;
    /**
     * Each machine has one listener instance, so install and uninstall add and remove the same
     * object.
     */
    private final MouseListener mouseListener;


    public PopupMachine(PopupMenuBuilder builder) {
        this.builder = builder;
        mouseListener = new PressReleaseListener();
    }
    
    protected abstract void resolveTarget(PopupContext context);
    protected abstract void selectTarget(PopupContext context);
    
    protected int getEventX(MouseEvent event) {
        return event.getX();
    }
    protected int getEventY(MouseEvent event) {
        return event.getY();
    }
    

    public void install(Component component) {
        component.addMouseListener(mouseListener);
    }
    
    public void uninstall(Component component) {
        component.removeMouseListener(mouseListener);
    }
    
    /**
     * Presses and releases both call this, and isPopupTrigger decides, since platforms differ on
     * which of the two opens a popup.
     */
    public void showPopupIfTriggered(MouseEvent event) {
        
        if (event.isPopupTrigger()) {

            final PopupContext context = builder.createContext(event);
            resolveTarget(context);
            // selectTarget runs only when resolveTarget stored a non-null value.
            if (context.getValue() != null) {
                selectTarget(context);
            }
            
            final JPopupMenu menu = builder.createMenu(context);
            // A null menu means no contributor added anything, so nothing is shown.
            if (menu != null) {
                
                Thread thread = new Thread() {
                    public void run() {
                        menu.show(                            
                                event.getComponent(), 
                                event.getX() + context.getOffsetX(),
                                event.getY() + context.getOffsetY()
                       );

                    }
                };
                
                thread.setPriority(Thread.NORM_PRIORITY);
                // invokeLater treats the object only as a Runnable and calls run on the event
                // dispatch thread. No separate thread is started.
                SwingUtilities.invokeLater(thread);                
            }
        }

    }

    /**
     * Gives the distance from i up to the next multiple of m, and an exact multiple gives m rather
     * than 0. For example, i = 37 and m = 16 give 16 - 5 = 11, and i = 32 gives 16. An m of 0
     * throws ArithmeticException.
     */
    public static int distanceToMultiple(int i, int m) {
        return m - (i % m);
    }
    
    /**
     * <p>A mouse listener that checks, on a mouse press or release, whether it triggers the popup menu.</p>
     */
    private class PressReleaseListener extends MouseAdapter {

        public PressReleaseListener() {
        }

        public void mousePressed(MouseEvent event) {
            showPopupIfTriggered(event);
        }

        public void mouseReleased(MouseEvent event) {
            showPopupIfTriggered(event);
        }
    }

    
}
