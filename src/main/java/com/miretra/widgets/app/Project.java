package com.miretra.widgets.app;

/**
 * The project an application has open; its name titles the application's messages.
 */
public interface Project {

    public String getName();
}
