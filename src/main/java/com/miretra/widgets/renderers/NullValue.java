package com.miretra.widgets.renderers;

/**
 * A simple placeholder class to indicate that an object has null value
 */

public class NullValue {
    
    /**
     * Shared placeholder whose text is " (none)", leading space included.
     */
    private static final NullValue none = new NullValue(" (none)");
    
    public static NullValue getNone() { return none; }

    final String text;

    public NullValue(String s) {
        text = s;
    }


    public String toString() {
        return text;
    }
}
