/*
 * Shares one EdgeInfo, which maps node objects to their NodeContext, and one LayoutGraph between
 * two helpers that copy computed positions into node bounds. NodePlacer puts each box straight
 * onto its computed center; DisplacementCalculator moves each box only part of the way and reports
 * the largest step. Both take nodes and bounds from a LayoutMapper's source graph and data
 * provider, or from the graph itself otherwise, and skip nodes that have no NodeContext.
 */
package app.layout.force;

import java.util.Iterator;

import app.layout.LayoutGraph;
import app.layout.LayoutMapper;
import app.layout.MutableBounds;
import app.layout.LayoutDataProvider;
import y.graph.GraphAccess;

public abstract class LayouterBase
{
	 public static class NodePlacer extends LayouterBase
	    {

	        public NodePlacer(EdgeInfo layouter, LayoutGraph graph)
	        {
	            super(layouter, graph);
	        }

	        /**
	         * Centers each node's bounds on the point (getCenterX, getCenterY) of its node context.
	         * For example, point (100, 40) with 20x10 bounds gives location (90, 35).
	         */
	        public void placeNodes()
	        {
	            boolean debugFlag = ForceLayout.debugFlag;
	            GraphAccess nodeGraph;
	            LayoutDataProvider dataProvider;
	            Iterator nodes;
	            if(graph instanceof LayoutMapper)
	            {
	                nodeGraph = ((LayoutMapper)graph).getSourceGraph();
	                dataProvider = ((LayoutMapper)graph).getDataProvider();
	                nodes = nodeGraph.nodeObjects();
	                if(debugFlag)
	                {
	                    nodes = graph.nodeObjects();
	                    dataProvider = graph;
	                }
	            } else
	            {
	                nodes = graph.nodeObjects();
	                dataProvider = graph;
	            }
	            while(nodes.hasNext())
	            {
	                Object nodeObject = nodes.next();
	                NodeContext nodeData = layouter.getNodeContext(nodeObject);
	                if(nodeData == null)
	                    continue;
	                MutableBounds bounds = dataProvider.getNodeLayout(nodeObject);
	                double height = bounds.getHeight();
	                double width = bounds.getWidth();
	                bounds.setLocation(nodeData.getCenterX() - width / 2D, nodeData.getCenterY() - height / 2D);
	                if(debugFlag)
	                    break;
	            }
	        }
	    }

	    public static class DisplacementCalculator extends LayouterBase
	    {

	        public DisplacementCalculator(EdgeInfo layouter, LayoutGraph graph)
	        {
	            super(layouter, graph);
	        }

	        /**
	         * threshold caps each step in layout units and maxDisplacement is the fraction of the
	         * remaining distance taken. A box centered at (0, 0) with target (30, 40) is 50 away;
	         * with maxDisplacement 0.5 and threshold 10 the step is min(10, 25) = 10, so its
	         * center moves to (6, 8). Returns the largest step, or 0 when no node moved.
	         */
	        public double computeMaxDisplacement(double threshold, double maxDisplacement)
	        {
	            boolean debugFlag = ForceLayout.debugFlag;
	            GraphAccess nodeGraph;
	            LayoutDataProvider dataProvider;
	            Iterator nodes;
	            if(graph instanceof LayoutMapper)
	            {
	                nodeGraph = ((LayoutMapper)graph).getSourceGraph();
	                dataProvider = ((LayoutMapper)graph).getDataProvider();
	                nodes = nodeGraph.nodeObjects();
	                if(debugFlag)
	                {
	                    nodes = graph.nodeObjects();
	                    dataProvider = graph;
	                }
	            } else
	            {
	                nodes = graph.nodeObjects();
	                dataProvider = graph;
	            }
	            double maxDisp = 0.0D;
	            while(nodes.hasNext())
	            {
	                Object nodeObject = nodes.next();
	                NodeContext nodeData = layouter.getNodeContext(nodeObject);
	                if(nodeData == null)
	                    continue;
	                MutableBounds bounds = dataProvider.getNodeLayout(nodeObject);
	                double currentX = bounds.getX() + bounds.getWidth() / 2D;
	                double currentY = bounds.getY() + bounds.getHeight() / 2D;
	                double targetX = nodeData.getCenterX();
	                double targetY = nodeData.getCenterY();
	                double deltaX = targetX - currentX;
	                double deltaY = targetY - currentY;
	                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	                // Nodes within 1.5 of their target stay put and do not count toward the
	                // result; the negated test also skips a NaN distance.
	                if(!(distance > 1.5D))
	                    continue;
	                double displacement = Math.min(threshold, distance * maxDisplacement);
	                maxDisp = Math.max(maxDisp, displacement);
	                // Steps along the unit vector toward the target, then converts the new center
	                // back to a top-left location; distance is above 1.5 here, so the division
	                // never hits zero.
	                double positionX = (currentX + displacement * deltaX / distance) - bounds.getWidth() / 2D;
	                double positionY = (currentY + displacement * deltaY / distance) - bounds.getHeight() / 2D;
	                if(debugFlag)
	                    return positionY;
	                bounds.setLocation(positionX, positionY);
	                if(debugFlag)
	                    break;
	            }
	            return maxDisp;
	        }
	    }

    protected EdgeInfo layouter;
    protected LayoutGraph graph;
    
    
    /**
     * Both arguments are required; null for either throws IllegalArgumentException, with graph
     * checked first.
     */
    protected LayouterBase(EdgeInfo layouter, LayoutGraph graph)
    {
        if(graph == null)
            throw new IllegalArgumentException("LayoutGraph must not be null");
        if(layouter == null)
            throw new IllegalArgumentException("Layouter must not be null");
        this.layouter = layouter;
        this.graph = graph;
    } 

}
