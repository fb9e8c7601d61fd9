package layout.hierarchic;

import java.util.Comparator;

import app.cursor.ArraySorter2;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeMap;
import app.layout.LayoutGraph;
import app.geometry.Rectangle2;
import layout.routing.ElementResolver;
import layout.routing.NodeLayer;
import layout.routing.RouterStage;
import layout.routing.Step;

/**
 * Assigns ranks to the nodes by their horizontal position. Nodes are taken in
 * order of their left bound; a node that overlaps the nodes before it
 * horizontally shares their rank, otherwise it starts a new rank.
 */
public class ColumnPacker implements EdgeCounter, Step {

    private double scale = 1.0;
    private double min = 0.0;
    private double max = Double.MAX_VALUE;
    private double offset = 0.0;

    public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		if(scale < 0.0) {
			throw new IllegalArgumentException();
		}
		this.scale = scale;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		if(max < 0.0) {
			throw new IllegalArgumentException();
		}
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		if(min < 0.0) {
			throw new IllegalArgumentException();
		}
		this.min = min;
	}

	/**
	 * Unlike the other setters, offset may be negative, narrowing the width before clamping.
	 */
	public void setOffset(double offset) {
		this.offset = offset;
	}

	public double getOffset() {
		return offset;
	}

	public int assignLayers(final LayoutGraph graph, NodeMap nodeMap, EdgeList edgeList) {
        // This return keeps ns[0] from being read on an empty graph.
        if (graph.isEmpty()) {
            return 0;
        }
        
        double rightBound;
        Node[] ns = graph.getNodeArray();
        // The sweep depends on ascending left bounds.
        ArraySorter2.sort(ns, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ArraySorter2.compare(leftBound(graph, (Node) o1), leftBound(graph, (Node) o2));
            }
        });

        // It's always in column 0.
        int rank = 0;
        rightBound = rightBound(graph, ns[0]);
        nodeMap.setValue(ns[0], rank);
        for (int i = 1; i < ns.length; i++) {
            Node node = ns[i];
            double lb = leftBound(graph, node);
            double rb = rightBound(graph, node);

            // No overlap with the current rank: start a new one.
            if (lb > rightBound) {
                // The test is strict, so a node whose left bound equals the rank's right bound
                // still joins that rank.
                rank++;

                // The new rank's right bound starts at this node's.
                rightBound = rb;
            }
            else {
                // Update the rightmost bound.
                if (rb > rightBound) {
                    // rightBound holds the furthest right edge of the whole rank, so one wide node
                    // pulls in later nodes that miss its narrower neighbours.
                    rightBound = rb;
                }
            }

            nodeMap.setValue(node, rank);
        }

        edgeList.addAll(EdgeBuilder.build(graph, nodeMap));
        
        // Ranks are zero-based; return their count.
        return rank + 1;
    }

    /**
     * Left end of the node's scaled, padded and clamped width, centered on the node.
     */
    protected double leftBound(LayoutGraph graph, Node node) {
        Rectangle2 b = graph.getBounds(node);
        // Padding and scaling come before clamping; max is applied first, so min wins when min >
        // max. Example: width 20, scale 1.5, offset 5 gives w = 40.
        double w = Math.max(min, Math.min(max, offset * 2.0 + b.getWidth() * scale));
        // With the example above at x = 10, left is 10 + 0.5 * (20 - 40) = 0 and rightBound gives
        // 40.
        return b.getX() + 0.5 * (b.getWidth() - w);
    }

    /**
     * Right end of the node's scaled, padded and clamped width, centered on the node.
     */
    protected double rightBound(LayoutGraph graph, Node node) {
        Rectangle2 b = graph.getBounds(node);
        double w = Math.max(min, Math.min(max, offset * 2.0 + b.getWidth() * scale));
        return b.getX() + 0.5 * (b.getWidth() + w);
    }

	public void apply(LayoutGraph graph, NodeLayer layer, ElementResolver resolver) {
		new RouterStage(this).apply(graph, layer, resolver);
	}
}
