package com.miretra.widgets;

/**
 * The host of a diagram view, told when the user starts a new gesture.
 */
public interface DiagramController {

    /**
     * Puts any action that waits for a further click back to idle.
     */
    public void resetPending();
}
