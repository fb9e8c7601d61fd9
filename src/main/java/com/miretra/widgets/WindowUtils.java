package com.miretra.widgets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Static helpers for setting up the look and feel and for placing windows: centring them and
 * finding the window or frame that holds a component.
 */
public class WindowUtils {

    private WindowUtils() {
    }

    /**
     * Installs the platform's look and feel; on failure Swing's default stays.
     */
    public static void setupLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // keep the default look and feel
        }
    }

    /**
     * Common settings made once at the start of a program, before any window is shown.
     */
    public static void initialize() {
        ToolTipManager.sharedInstance().setDismissDelay(30000);
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
    }

    /**
     * Centres the window on its owner if the owner is showing, else on the screen, keeping it on
     * screen.
     */
    public static void center(Window window) {
        Rectangle area;
        Window owner = window.getOwner();
        if (owner != null && owner.isShowing()) {
            area = owner.getBounds();
        } else {
            area = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        Dimension size = window.getSize();
        int x = area.x + (area.width - size.width) / 2;
        int y = area.y + (area.height - size.height) / 2;
        window.setLocation(Math.max(0, x), Math.max(0, y));
    }

    /**
     * Makes a packed window's size its minimum size and centres it.
     */
    public static void prepare(Window window) {
        window.setMinimumSize(window.getSize());
        center(window);
    }

    /**
     * @return the window that holds the component (the component itself if it is one), or null.
     */
    public static Window getOwner(Component c) {
        if (c == null) return null;
        return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    /**
     * @return the frame that holds the component, or null if there is none.
     */
    public static Frame getFrame(Component c) {
        if (c instanceof Frame) return (Frame) c;
        Window w = getOwner(c);
        while (w != null && !(w instanceof Frame)) {
            w = w.getOwner();
        }
        return (Frame) w;
    }
}
