package com.miretra.flavor;

/**
 * Implemented by objects that are tied to a
 * particular flavor.
 *
 *
 */
public interface FlavorSource {

    /**
     * Returns the flavor this object is tied to.
     */
    public Flavor getFlavor();

}
