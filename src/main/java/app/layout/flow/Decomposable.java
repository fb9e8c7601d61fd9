package app.layout.flow;

import app.geometry.CoordMap;
import orthogonal.general.FlowGraph;

/**
 * Splits the faces of an orthogonal representation into rectangles, recording in the two maps
 * which horizontal and which vertical segments must keep a distance.
 */
interface Decomposable {

    void decompose(FlowGraph graph, CoordMap hEdges, CoordMap vEdges);
}
