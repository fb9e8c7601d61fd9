/*
 * Wraps a graph node's Assembly as a fixed, non-movable tree entry under a cell, taking its short
 * and full names from the wrapped Assembly.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.graph.Node;

public class CellEntityNode extends Assembly implements CellNode {

    private final Assembly delegate;

    public CellEntityNode(Node node, Assembly delegate) {
        super(node);
        this.delegate = delegate;
    }

    @Override
    protected String getMoveError(Element2 to) {

        return "This node is not movable.";

    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public String getName(boolean linkAware) {

        return delegate.getName(linkAware);

    }

    @Override
    public String getFullName(boolean linkAware) {

        return delegate.getFullName(linkAware);

    }

    @Override
    public int getSortOrder() {
        // Sorts with 20, against 10 for CellMetaNode.
        return 20;
    }

    @Override
    public String getTypeName() {
        return "Cell Entity Node";
    }

}
