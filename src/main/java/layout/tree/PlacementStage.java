/*
 * Per-root hook: visit registers placers through sinks, finish restores the graph.
 */
package layout.tree;

import y.graph.EdgeSink;

public interface PlacementStage {

    public void visit(EdgeSink nodeSink, EdgeSink layerSink, EdgeSink comparatorSink);

    public void finish();

}
