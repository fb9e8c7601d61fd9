/*
 * Exception whose message is the flavor's name and which keeps the flavor.
 */
package com.miretra.flavor;

public class FlavorException2 extends Exception {

    public FlavorException2(Flavor flavor) {
        super(flavor.getName());
        this.flavor = flavor;
    }

    public final Flavor flavor;
}
