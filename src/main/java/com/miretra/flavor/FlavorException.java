package com.miretra.flavor;

/**
 * Checked exception for flavor metadata and license errors, with an optional cause.
 */
public class FlavorException extends Exception {

    public FlavorException(String ex) {
        super(ex);
    }

    public FlavorException(String ex, Throwable cause) {
        super(ex, cause);
    }

}
