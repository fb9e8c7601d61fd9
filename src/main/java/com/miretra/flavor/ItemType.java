/*
 * A node in a chain of item types linked through parent, where a null parent marks the root. Its
 * weight is read from minC and defaults to 1, and its complexity is read from maxC and defaults to
 * -1. A non-numeric minC or maxC makes the constructor throw NumberFormatException.
 */
package com.miretra.flavor;

public class ItemType {

    /**
     * @param flavor
     * @param parentType
     * @param displayName
     * @param name
     * @param elementType
     * @param arg
     * @param minC
     * @param maxC
     */
    public ItemType(Flavor flavor, ItemType parentType, String displayName, String name, VirtualType elementType,
                    String arg, String minC, String maxC) {

        this.flavor = flavor;
        this.parent = parentType;

        this.displayName = displayName;
        this.name = name;
        this.itemType = elementType;
        this.argument = arg;

        this.weight = Integer.parseInt(minC != null ? minC : "1");
        this.complexity = Integer.parseInt(maxC != null ? maxC : "-1");
    }


    public ItemType getRoot() {

        // Walks parent links recursively until it reaches the type with no parent.
        return parent == null ? this : parent.getRoot();
    }

    public boolean isRoot() {

        return parent == null;
    }

    public final Flavor flavor;
    public final String displayName;
    public final String name;
    public final VirtualType itemType;
    public final String argument;

    public final int weight;
    public final int complexity;

    public ItemType parent;
}
