package com.miretra.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Holds an event back for a short delay before handing it to its listener on the event thread,
 * so that a burst of events (mouse moves, quick clicks) is handled once, for the last event.
 */
public class EventBouncer {

    /**
     * Receives an event once its delay has passed.
     */
    public interface Listener {
        public void eventBounced(Object onFlight);
    }

    private final Timer timer;

    private Object pendingEvent;

    private Listener pendingListener;

    /**
     * @param delay the delay in milliseconds
     */
    public EventBouncer(int delay) {
        timer = new Timer(delay, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fire();
            }
        });
        timer.setRepeats(false);
    }

    /**
     * Schedules the event for the listener.
     *
     * @param replace true: an event still waiting is dropped and the delay starts again; false: an
     *        event still waiting is delivered at once, then the delay starts for this one
     */
    public synchronized void bounce(Object event, Listener listener, boolean replace) {
        if (!replace && pendingListener != null) {
            timer.stop();
            fire();
        }
        pendingEvent = event;
        pendingListener = listener;
        timer.restart();
    }

    private void fire() {
        Object event;
        Listener listener;
        synchronized (this) {
            event = pendingEvent;
            listener = pendingListener;
            pendingEvent = null;
            pendingListener = null;
        }
        if (listener != null) listener.eventBounced(event);
    }
}
