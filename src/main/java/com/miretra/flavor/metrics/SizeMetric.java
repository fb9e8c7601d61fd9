/*
 * Measures an element's size as its recorded complexity when it has one. Otherwise it uses the
 * number of items in its contents.
 */
package com.miretra.flavor.metrics;

import com.miretra.runner.NodeRecord;
import com.miretra.foundation.metrics.MetricFunction;
import com.miretra.foundation.model.Element2;

public class SizeMetric implements MetricFunction {

    public Number measure(Element2 element) {

        Number size = null;

        if (element instanceof MetricNode) {

            MetricNode node_c = (MetricNode) element;

            NodeRecord record_m = (NodeRecord) node_c.getNode().element;

            // -1 means no complexity value was recorded
            if (record_m.node.complexity != -1)
                size = new Integer(record_m.node.complexity);

        }

        // Non-MetricNode elements, and records with complexity -1, fall back to the item count;
        // for example, complexity -1 with 5 items gives 5.
        if (size == null)
            size = new Integer(element.getContents().items().size());

        return size;

    }

}
