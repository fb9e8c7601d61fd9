package com.miretra.widgets.app;

import java.util.EventObject;

/**
 * Tells that the application's project has changed; the source is the application context.
 */
public class ProjectEvent extends EventObject {

    public ProjectEvent(Object source) {
        super(source);
    }
}
