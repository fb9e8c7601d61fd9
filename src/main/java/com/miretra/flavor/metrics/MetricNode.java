/*
 * An Assembly over a graph node whose element is a NodeRecord. It is always a container with type
 * code 27, and takes its name and kind from the record's node type and its names from the record's
 * formatters.
 */
package com.miretra.flavor.metrics;

import com.miretra.runner.NodeRecord;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;

public class MetricNode extends Assembly {

    MetricNode(Node node) {
        super(node);
    }


    /**
     * The cast relies on the node holding a NodeRecord, which CompositionView checks before
     * creating this element.
     */
    public NodeRecord getElement() {
        return (NodeRecord) getNode().element;
    }


    @Override
    public boolean isContainer() {
        return true;
    }


    @Override
    public int getTypeCode() {
        return 27;
    }


    @Override
    public String getName() {
        return (getElement()).getNodeType();
    }


    @Override
    public String getKind() {
        return (getElement()).getNodeType();
    }


    @Override
    public String getQualifiedName(boolean shortForm) {
        return (getElement()).formatLabel(shortForm);
    }


    @Override
    public String getFullName(boolean shortForm) {
        return (getElement()).formatName(shortForm);
    }


    /**
     * Falls back to the Assembly weight when the record carries no node.
     */
    @Override
    public int getWeight() {
        return getElement().node != null
                ? getElement().node.weight
                : super.getWeight();
    }

}
