/*
 * Adjusts the edge-data info stored for one node, using a side code and the arrow end of the
 * node's first edge. Of the three strategy methods, only layoutNodes does any work: createRoute
 * returns null and applyLayout leaves the sink untouched. layoutNodes wraps the node's info in a
 * shape under the identity matrix and shifts that shape's bounds through a pair built from it. It
 * then normalizes the shape, applies the change and returns what the shape reports as its
 * original.
 */
package layout.tree;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeSink;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;

public class PortRouter implements LayoutStrategy
{
    
	
	public PlacementStage createRoute(EdgeData edgeData,
                                      LayoutGraph graph,
                                      Node subRoot) {
        // Every call gets null, whatever the edge data, graph or subtree root.
        return null;
    }
    
        
    public void applyLayout(Node subRoot,
                            EdgeSink edgeSink) {
    
    }
    
    
   
       
    public EdgeData.EdgeDataInfo layoutNodes(DataMap edgeDataInfos,
                                             DataMap pseudoMap,
                                             LayoutGraph graph,
                                             Node node,
                                             byte side) {
        // The cast needs the stored value to be an EdgeDataInfo or null; a value of any other type
        // throws ClassCastException here.
        EdgeData.EdgeDataInfo info = (EdgeData.EdgeDataInfo)edgeDataInfos.get(node);
        TransformableShape retval = new TransformableShape(AbstractAligner.Matrix.identity, info);
        // The same shape is given as both members of the pair, and every bound move below goes
        // through this pair.
        RoutingBase.EdgeBoundsPair bounds = new RoutingBase.EdgeBoundsPair(retval, retval);
       
        Edge e = node.firstEdge();
        retval.normalize();
        
        ArrowEnd arrow;
        // With no edge at the node, or when forEdge returns null, the arrow built from type 0 is
        // used, so the switches below never get a null arrow.
        if (e == null) {
            arrow = ArrowEnd.of((byte)0);
        } else {
            arrow = ArrowEnd.forEdge(graph, e);
            if (arrow == null) {
                arrow = ArrowEnd.of((byte)0);
            }
        }
        // Each side case first makes margin moves picked by the arrow type, then moves one fixed
        // bound by 1. An arrow type with no case gets only that fixed move, and a side outside 0
        // to 3 moves nothing.
        switch (side) {
        case 0:
            switch (arrow.getType()) {
	            case 2:
	                bounds.moveUpperBoundWithMargin(0, true);
	                bounds.moveLeftBoundWithMargin(0, true);
	                break;
	            case 4:
	                bounds.moveLeftBoundWithMargin(0, true);
	                break;
	            case 8:
	                bounds.moveLowerBoundWithMargin(0, true);
	                break;
	            default: ;// do nothing
            }
            bounds.moveRightBound(1);
            break;
        case 1:
            switch (arrow.getType()) {
	            case 1:
	                bounds.moveRightBoundWithMargin(0, true);
	                break;
	            case 2:
	                bounds.moveUpperBoundWithMargin(0, true);
	                break;
	            case 8:
	                bounds.moveLowerBoundWithMargin(0, true);
	                bounds.moveRightBoundWithMargin(0, true);
	                break;
	            default: ;// do nothing
            }
	        bounds.moveLeftBound(1);
            break;
        case 2:
            switch(arrow.getType()) {
	            case 1:
	                bounds.moveRightBoundWithMargin(0, true);
	                bounds.moveLowerBoundWithMargin(1, true);
	                break;
	            case 4:
	                bounds.moveLeftBoundWithMargin(0, true);
	                break;
	            case 8:
	                bounds.moveLowerBoundWithMargin(0, true);
	                break;
	            default: ;// do nothing
            }
            bounds.moveUpperBound(1);
            break;
        case 3:
            switch(arrow.getType()) {
	            case 1:
	                bounds.moveRightBoundWithMargin(0, true);
	                break;
	            case 2:
	                bounds.moveUpperBoundWithMargin(0, true);
	                break;
	            case 4:
	                bounds.moveLeftBoundWithMargin(0, true);
	                bounds.moveRightBoundWithMargin(0, true);
	                break;
	            default: ;// do nothing
            }
            bounds.moveLowerBound(1);
            break;
        default:
        }    
        // Normalization runs once before the moves and again after them, before applyModification.
        retval.normalize();
        retval.applyModification();
        return retval.getOriginalShape();
    }
}
