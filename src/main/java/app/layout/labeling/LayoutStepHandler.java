/*
 * Adapts PartialLayouter to the PartitionOrientation step: the base class calls doLayoutCore,
 * which hands the graph to the layouter's performLayout.
 */
package app.layout.labeling;

import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.PartitionOrientation;

/**
 * Delegates the layout step to the owning {@link PartialLayouter}.
 */
class LayoutStepHandler extends PartitionOrientation {
    private final PartialLayouter layouter;

    LayoutStepHandler(final PartialLayouter layouter, final LayouterKeys keys) {
        super(keys);
        this.layouter = layouter;
    }

    protected void doLayoutCore(final LayoutGraph graph) {
        layouter.performLayout(graph);
    }

}
