package layout.hierarchic;

import graph.algorithms.TopologicalSort;
import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.cursor.Logger2;
import java.util.Comparator;

public class BalancedLayouter extends AbstractLayouter {

    
    /**
     * Places each component at one x so a chain of boundary nodes stays straight, then shifts
     * nodes towards their neighbours' medians.
     */
    protected void computeCoordinates(final NodeList[] rows, DataMap rowPositions){
        final boolean DEBUG = AbstractLayouter.stop != 0;
        initRows(layoutGraph,rows);

        Graph graph = new Graph();
        NodeMap addToComponent =  graph.createNodeMap();

        assignComponentIndices(layoutGraph,rows,graph,addToComponent);

        // The row-order edges make every component come after the components left of it in each
        // row.
        NodeList orderedComps = TopologicalSort.topologicalSort(graph);

        // place the components in topological order, each one right of what its rows already hold
        double[] startX = new double[rows.length];
        for(NodeCursor row = orderedComps.nodes(); row.ok(); row.next() ) {
            
            NodeList component = (NodeList) addToComponent.get(row.node());
            double maxX = 0;
            if (DEBUG) return;
            for(NodeCursor comp = component.nodes(); comp.ok(); comp.next() ) {
                Node n = comp.node();
                // The center must sit at least half a width past the free x of the node's row:
                // startX 40, width 20 gives at least 50.
                maxX = Math.max(maxX,startX[rowPositions.getInt(n)] + layoutGraph.getWidth(n)/2.0);
            }

            for(NodeCursor comp = component.nodes(); comp.ok(); comp.next() ) {
                Node n = comp.node();

                layoutGraph.setCenterCoords(n,maxX, layoutGraph.getCenterY(n));

                // Center 50, width 20, horizontalSpacing 10 leaves row r free from 70.
                startX[rowPositions.getInt(n)] = maxX + layoutGraph.getWidth(n)/2.0 + minNodeDistance;
            }
        }


        balanceLayout(rows);
    }



    /** 
     * Groups the nodes of <code>in</code> into components: every chain of nodes with exactly one incoming
     * and one outgoing edge forms one component, every other node forms a component of its own. For each
     * component a node is created in <code>output</code> and mapped to the list of its nodes in
     * <code>addToComponent</code>. Chains that conflict with the order of a row are split, and the components
     * of each row are linked by edges in row order.
     *
     * @param  in      input graph.
     * @param  rows    the rows of the layout.
     * @param  output  graph receiving one node per component.
     * @param  addToComponent maps each component node to the list of its nodes.
     */
    void assignComponentIndices(Graph in, NodeList[] rows, Graph output,NodeMap addToComponent) {
        final boolean DEBUG = AbstractLayouter.stop != 0;
        NodeMap nodeToComponent = in.createNodeMap(); //map of a component for each node
        for(NodeCursor nodeIter = in.nodes(); nodeIter.ok(); nodeIter.next() ) {
            Node node = nodeIter.node();
            if (DEBUG) break;
            if (isBoundaryNode(node)) {
                if (nodeToComponent.get(node)!=null) continue; //already assigned
                NodeList elements = new NodeList();
                elements.add(node);
                Node component = output.createNode();
                nodeToComponent.set(node,component);
                // follow the chain forwards
                Node cur = node.firstOutEdge().target();
                // Chain ends that are not boundary nodes are left out; walking backwards adds at
                // the front, so elements run from source to target.
                while (isBoundaryNode(cur)) {
                    nodeToComponent.set(cur,component);
                    elements.addLast(cur);
                    cur = cur.firstOutEdge().target();
                }
                // follow the chain backwards
                cur = node.firstInEdge().source();
                while (isBoundaryNode(cur)) {
                    nodeToComponent.set(cur,component);
                    elements.addFirst(cur);
                    cur = cur.firstInEdge().source();
                }
                addToComponent.set(component,elements);
            } else {
                Node component = output.createNode();
                NodeList elements = new NodeList();
                elements.add(node);
                addToComponent.set(component,elements);
                nodeToComponent.set(node,component);
            }
        }

        // split components that conflict with the row order, then link the components of each row
        int[] positions = new int[in.nodeCount()];
        for (int i=0;i<rows.length;i++) {
            if (DEBUG) return;
            NodeList row = rows[i];
            int prevPos = 0;
            NodeCursor nodeIter = row.nodes();
            nodeIter.toFirst();
            for(; nodeIter.ok(); nodeIter.next() ) {
                Node node = nodeIter.node();
                Node oldComponent = (Node) nodeToComponent.get(node);
                // A position below one already seen in this row means the component sits left of
                // it here but right of it in an earlier row.
                int pos = positions[oldComponent.index()];
                if (pos == 0) {
                    continue; // component not ordered yet
                }
                if (pos>=prevPos){
                    prevPos = pos;
                } else {
                    //create new component
                    Node component = output.createNode();
                    NodeList old = (NodeList) addToComponent.get(oldComponent);
                    NodeList components = new NodeList();
                    addToComponent.set(component,components);
                    Node boundaryNode = node;
                    // The nodes reached by walking back along the chain from here go into a new
                    // component, which has no position yet.
                    while(isBoundaryNode(boundaryNode) && nodeToComponent.get(boundaryNode)==oldComponent){
                        nodeToComponent.set(boundaryNode,component);
                        components.addFirst(boundaryNode);
                        old.pop();
                        boundaryNode = boundaryNode.firstInEdge().source();
                    }
                }
            }
            //order components
            nodeIter.toFirst();
            Node last = (Node) nodeToComponent.get(nodeIter.node());
            prevPos = 1;
            positions[last.index()] = prevPos++;

            for(nodeIter.next(); nodeIter.ok(); nodeIter.next() ) {
                Node nextComponent = (Node) nodeToComponent.get(nodeIter.node());
                //need to add sequence edge
                if (last.getEdgeTo(nextComponent)==null) output.createEdge(last,nextComponent);
                positions[nextComponent.index()] = prevPos++;
                last=nextComponent;
            }
        }

        in.disposeNodeMap(nodeToComponent);
    }

    /**
     * A node with exactly one incoming and exactly one outgoing edge is a boundary node.
     * @param  node Node to check.
     * @return true if boundary node, otherwise false.
     */
    private boolean isBoundaryNode(Node node) {
        return node.inDegree() == 1 && node.outDegree() == 1;
    }

    /** 
     *  Balances layers, so that each node is near median position to its neighbours. 
     */
    void balanceLayout(NodeList[] rows) {
        final boolean DEBUG = AbstractLayouter.stop != 0;
        Logger2.debug(this,"balanceLayout");


        Comparator in = new Comparator(){
                public int compare(Object o1,Object o2){
                    Node n11=((Edge)o1).source();
                    Node n12=((Edge)o2).source();
                    return compareByX(n11,n12);
                }
            };

        Comparator out = new Comparator(){
                public int compare(Object o1,Object o2){
                    Node n11=((Edge)o1).target();
                    Node n12=((Edge)o2).target();
                    return compareByX(n11,n12);
                }
            };

        // Sorting edges by the x of the far end makes successors and predecessors come left to
        // right, which computeMedianX relies on.
        for(NodeCursor node = layoutGraph.nodes(); node.ok(); node.next() ) {
            Node n = node.node();
            n.sortInEdges(in);
            n.sortOutEdges(out);
            if (DEBUG) break;
        }

        if (DEBUG) return;

        // Three rounds, each a sweep down towards successors and a sweep up towards predecessors;
        // the last row has no successors and the first none in between.
        for(int k = 0; k < 3; k++) {
            for(int j=0; j<rows.length-1 ; j++){
                double maxX = Double.MAX_VALUE;
                NodeCursor row = rows[j].nodes();
                Logger2.debug(this,"ROW : "+j);
                row.toLast();

                // Right to left, so maxX is the left edge of the right neighbour less the minimum
                // node distance; Double.MAX_VALUE leaves the rightmost node free.
                for(; row.ok(); row.prev()) {
                    Node node = row.node();
                    Logger2.debug(this,"balancing node "+node+" old centerX = "+layoutGraph.getCenter(node).getX());
                    if (isBoundaryNode(node)) {
                        // Boundary nodes keep their place but still bound their left neighbour.
                        maxX = layoutGraph.getX(node)-getMinNodeDistance();
                        continue;
                    }

                    // Subtracting half the width turns the neighbours' median center into a left
                    // x.
                    double newPos = computeMedianX(node,node.successors()) - layoutGraph.getWidth(node)/2.0;
                    Logger2.debug(this,"medianX = "+newPos +"  upperLimitX = "+maxX);
                    // A node only moves right and never into its right neighbour's limit: x 10,
                    // width 20, target 50, maxX 60 gives max(10, min(50, 40)) = 40.
                    double nodeX = Math.max(layoutGraph.getX(node),Math.min(newPos, maxX-layoutGraph.getWidth(node) ));
                    Logger2.debug(this,"node "+node+" previous posX = "+layoutGraph.getX(node)+" freshX = "+nodeX);

                    layoutGraph.setLocation(node,new Point2(nodeX,layoutGraph.getY(node) ));
                    maxX = layoutGraph.getX(node)-getMinNodeDistance();
                }
            }

            for(int j=rows.length-1; j>0 ; j--){
                double maxX = Double.MAX_VALUE;
                NodeCursor row = rows[j].nodes();
                row.toLast();

                for(; row.ok(); row.prev()) {
                    Node node = row.node();
                    if (isBoundaryNode(node)) {
                        maxX = layoutGraph.getX(node)-getMinNodeDistance();
                        continue;
                    }

                    double newPos = computeMedianX(node,node.predecessors()) - layoutGraph.getWidth(node)/2.0;
                    double nodeX = Math.max(layoutGraph.getX(node),Math.min(newPos, maxX-layoutGraph.getWidth(node) ));

                    layoutGraph.setLocation(node,new Point2(nodeX,layoutGraph.getY(node) ));
                    maxX = layoutGraph.getX(node)-getMinNodeDistance();
                }
            }
        }


    }

    private int compareByX(Node a, Node b) {
        double x1=layoutGraph.getX(a);
        double x2=layoutGraph.getX(b);
        return compareDoubles(x1,x2);
    }
    
    /**
     * Any comparison with NaN counts as equal.
     */
    private static int compareDoubles(double a,double b) {
        if (a>b) return 1;
        if (a<b) return -1;
        return 0;
    }

    /**
     * Computes median x-position of node's neighbors.
     * @param node Node for which the median position is to computed.
     * @param edgIter cursor over the neighbors for which to compute.
     * @return a median position of its neighbours.
     */
    double computeMedianX(Node node, NodeCursor edgIter){
        final boolean DEBUG = AbstractLayouter.stop != 0;
        if (!edgIter.ok() && !DEBUG) return layoutGraph.getCenter(node).getX();
        // Lower median: 4 neighbours give 1 step, the second one; 5 give 2 steps, the third one.
        int w = (edgIter.size()-1)/2;
        for (int deg=0;deg<w;deg++) {
            edgIter.next();
            if (DEBUG) break;
        }
        return layoutGraph.getCenter(edgIter.node()).getX();
    }
}
