package com.miretra.widgets;

import com.miretra.logging.HeadwayLogger;

import java.awt.Cursor;
import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * Static helpers for the Swing event thread.
 */
public class SwingUtils {

    private SwingUtils() {
    }

    /**
     * Runs the code on the event thread, after the events already queued.
     */
    public static void invokeLater(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /**
     * Logs a warning, with the calling stack, when the calling thread is (expected true) or is not
     * (expected false) the event thread against expectation.
     */
    public static void checkGuiThread(boolean expected) {
        if (SwingUtilities.isEventDispatchThread() != expected) {
            HeadwayLogger.warning("Called " + (expected ? "off" : "on") + " the event thread: " + Thread.currentThread().getName());
            HeadwayLogger.logStackTrace(new IllegalStateException("thread check"));
        }
    }

    /**
     * Shows the wait cursor over every frame while busy, the normal cursor when idle.
     */
    public static void setIdle(final boolean idle) {
        Runnable r = new Runnable() {
            public void run() {
                Cursor cursor = idle ? null : Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
                Frame[] frames = Frame.getFrames();
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i].isShowing()) frames[i].setCursor(cursor);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }
}
