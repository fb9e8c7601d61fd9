package com.miretra.widgets.app;

/**
 * A store of the application's named services and settings, such as the license space under
 * "licenses".
 */
public interface Options {

    public Object getProperty(Object key);

    public void setProperty(Object key, Object value);
}
