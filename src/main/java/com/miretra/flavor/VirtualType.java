/*
 * Holds a type name, an icon that defaults to the name plus .gif, and a module flag. The
 * two-argument constructor always creates a non-module type.
 */
package com.miretra.flavor;

/**
 * Info needed to construct elements that mimic physical extraction model types.
 */
public class VirtualType {

    public VirtualType(String elementName, String elementIcon) {
        this(elementName, elementIcon, false);
    }

    public VirtualType(String elementName, String elementIcon, boolean module) {
        this.name = elementName;
        this.icon = elementIcon != null ? elementIcon : elementName + ".gif";
        this.isModule = module;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    private final String name;
    private final String icon;
    public final boolean isModule;
}
