package layout.tree;

import java.util.Comparator;
import graph.algorithms.TreeAlgorithms;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.AbstractLayouter;
import app.layout.ChainedLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import layout.grouping.GroupingLayouter;

/**
 *
 * A horizontal/vertical tree layout algorithm.
 */
public class HVTreeLayouter extends AbstractLayouter
{
    /**
     * Holds one Extent per node; it exists only during doLayout, created before the extent pass
     * and disposed after placement.
     */
    private NodeMap subtreeExtents;
    private double siblingDistance = 10;
    private double layerDistance = 10;
    protected LayoutGraph graph;
    private TreeStructure treeContext;
    /**
     * Nodes are mapped to one of the two marker keys below, and the checks compare by identity, so
     * the marker objects themselves must be stored, not equal strings.
     */
    public final static Object SUBTREE_ORIENTATION_KEY
        = "y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION";
    public final static Object HORIZONTAL_SUBTREE_KEY
        = "y.layout.tree.HVTreeLayouter.HORIZONTAL_SUBTREE";
    public final static Object VERTICAL_SUBTREE_KEY
        = "y.layout.tree.HVTreeLayouter.VERTICAL_SUBTREE";
        
    private Comparator childComparator;

    /**
     * A simple structure to hold the dimensions of a subtree.
     */
    static class Extent
    {
        double width, height, x, y;
    }

    /**
     * Initializes the layouter with the default settings.
     * It turns off the grouping feature of the default
     * core layout algorithm.
     */
    public HVTreeLayouter() {
        // turn off core layout grouping
        ChainedLayouter ml = getLayoutStage();
        if (ml instanceof GroupingLayouter) {
            ((GroupingLayouter)ml).setGrouping(false);
        }
    }

    /**
     * Specifies the horizontal minimum distance between two nodes
     * on the same level of the hierarchy.
     */
    public void setSiblingDistance(double distance) {
        this.siblingDistance = distance;
    }

    /**
     * Returns the horizontal minimum distance between two nodes
     * on the same level of the hierarchy.
     */
    public double getSiblingDistance() {
        return this.siblingDistance;
    }

    /**
     * Specifies the vertical minimum distance between two levels
     * of the hierarchy.
     */
    public void setLayerDistance(double distance) {
        this.layerDistance = distance;
    }

    /**
     * Returns the vertical minimum distance between two levels
     * of the hierarchy.
     */
    public double getLayerDistance() {
        return this.layerDistance;
    }

    /**
     * Throws GraphException unless the graph is a tree. Every extent is computed before any
     * placement because placement reads the child extents.
     */
    public void doLayoutCore(LayoutGraph graph) {
        if (!TreeAlgorithms.isTree(graph)) {
            throw new GraphException("Graph is not a tree");
        }

        EdgeRouteUtils.resetEdges(graph);
        this.graph = graph;

        // All edges are captured here, and each of their paths is reversed after placement.
        EdgeList oldTreeEdges = TreeAlgorithms.directTree(graph);
        treeContext = new TreeStructure(graph);
        Node root = treeContext.getRoot();
        subtreeExtents = graph.createNodeMap();
        computeSubtreeExtent(root);
        placeSubtree(root);
        graph.disposeNodeMap(subtreeExtents);
        //for edges with opposite direction, fix line routing
        for (; Boolean.TRUE.equals(!oldTreeEdges.isEmpty());) {
            Edge e = oldTreeEdges.popEdge();
            LayoutPath lp = graph.getEdgeLayout(e);
            EdgeRouteUtils.reversePath(lp);
        }
    }

    public boolean canLayoutCore(LayoutGraph graph) {
        return TreeAlgorithms.isTree(graph);
    }

    /**
     * Without an orientation map, no node is vertical. With one, only nodes mapped to
     * VERTICAL_SUBTREE_KEY are vertical.
     */
    protected boolean isVerticalSubtree(Node node) {
        DataMap tmp = graph.getDataMap(SUBTREE_ORIENTATION_KEY);
        if (tmp == null) {
            return false;
        }
        return tmp.get(node) == VERTICAL_SUBTREE_KEY;
    }

    /**
     * Without a map, every node counts as horizontal. With a map, a node mapped to neither key
     * gets an extent of its own size only and its children are not placed.
     */
    protected boolean isHorizontalSubtree(Node node) {
        DataMap tmp = graph.getDataMap(SUBTREE_ORIENTATION_KEY);
        if (tmp == null) {
            return true;
        }
        return tmp.get(node) == HORIZONTAL_SUBTREE_KEY;
    }

    void placeSubtree(Node root) {
        // Vertical is tested first, so it wins over horizontal.
        if (Boolean.TRUE.equals(isVerticalSubtree(root))) {
            placeVerticalChildren(root);
            return;
        }
        if (isHorizontalSubtree(root)) {
            placeHorizontalChildren(root);
        }
    }

    void computeSubtreeExtent(Node root) {
        if (Boolean.TRUE.equals(isVerticalSubtree(root))) {
            computeVerticalExtent(root);
            return;
        }
        if (isHorizontalSubtree(root)) {
            computeHorizontalExtent(root);
            return;
        }
        Extent ext = new Extent();
        ext.width = graph.getWidth(root);
        ext.height = graph.getHeight(root);
        subtreeExtents.set(root, ext);
    }

    /**
     * Width is the node width plus, for each child, the child width and siblingDistance. Height is
     * the node height plus layerDistance plus the tallest child. Example: a 30x20 root with 40x10
     * and 50x25 children, both distances 10, gives 140x55.
     */
    void computeHorizontalExtent(Node root) {
        Extent ext = new Extent();
        ext.width = graph.getWidth(root);
        ext.height = graph.getHeight(root);
        subtreeExtents.set(root, ext);
        // Leaves keep just their own size.
        if (treeContext.isLeaf(root)) {
            return;
        }
        double maxHeight = 0.0;
        double totalWidth = 0.0;

        for (NodeCursor nc = getChildren(root); nc.ok(); ) {
            Node child = nc.node();
            computeSubtreeExtent(child);
            Extent childExt = (Extent)subtreeExtents.get(child);

            maxHeight = Math.max(maxHeight, childExt.height);
            // The last child also adds a trailing siblingDistance.
            totalWidth += (childExt.width + siblingDistance);
            nc.next();
        }
        ext.height = ext.height + layerDistance + maxHeight;
        ext.width += totalWidth;
    }

    /**
     * This mirrors the horizontal case: heights are summed with layerDistance, and only the widest
     * child adds to the width.
     */
    void computeVerticalExtent(Node root) {
        Extent ext = new Extent();
        ext.width = graph.getWidth(root);
        ext.height = graph.getHeight(root);
        subtreeExtents.set(root, ext);
        if (treeContext.isLeaf(root)) {
            return;
        }
        double maxWidth = 0.0;
        double totalHeight = 0.0;

        for (NodeCursor nc = getChildren(root); nc.ok(); ) {
            Node child = nc.node();
            computeSubtreeExtent(child);
            Extent childExt = (Extent)subtreeExtents.get(child);

            maxWidth = Math.max(maxWidth, childExt.width);
            totalHeight += (childExt.height + layerDistance);
            nc.next();
        }
        ext.width = ext.width + siblingDistance + maxWidth;
        ext.height += totalHeight;
    }

    /**
     * Returns the children of the given node, sorted first
     * if a child comparator is set.
     */
    protected NodeCursor getChildren(Node root) {
        // The out-edges are sorted in place, so the later outEdges walk during placement sees the
        // same order.
        if (this.childComparator != null) {
            root.sortOutEdges(this.childComparator);
        }
        return root.successors();
    }

    /**
     * Returns the configured comparator for child nodes
     * Can be <code>null</code>
     */
    public Comparator getChildComparator()
    {
        return this.childComparator;
    }

    /**
     * Specifies a comparator for child nodes.
     * The comparator can define an ascending
     * order of the successors of a node in the tree.
     * <code>childComparator</code> can be <code>null</code>.
     */
    public void setChildComparator(Comparator childComparator)
    {
        this.childComparator = childComparator;
    }

    /**
     * Children are stacked downward, starting one layerDistance below the root and one
     * siblingDistance to its right. Each edge gets a single bend at the root's center x and the
     * child's center y.
     */
    void placeVerticalChildren(Node root) {

        Extent ext = (Extent)subtreeExtents.get(root);
        double y = graph.getY(root) + graph.getHeight(root) + layerDistance;
        double x = graph.getX(root) + graph.getWidth(root) + siblingDistance;

        for (EdgeCursor ec = root.outEdges(); ec.ok(); ) {
            Edge out = ec.edge();
            Node child = out.target();
            Extent childExt = (Extent)subtreeExtents.get(child);

            graph.setLocationCoords(child, x, y);
            y += (childExt.height + layerDistance);
            // Recursion follows setCoords because the grandchildren are offset from this child's
            // final position.
            placeSubtree(child);

            LayoutPath lp = graph.getEdgeLayout(out);
            lp.reset();
            lp.setPosition(graph.getCenterX(root),
                           graph.getCenterY(child));
            ec.next();
        }
    }

    /**
     * Children are placed left to right in one row below the root, starting right of it. Each edge
     * bends at the child's center x and the root's center y.
     */
    void placeHorizontalChildren(Node root) {
        Extent ext = (Extent)subtreeExtents.get(root);
        double y = graph.getY(root) + graph.getHeight(root) + layerDistance;
        double x = graph.getX(root) + graph.getWidth(root) + siblingDistance;

        for (EdgeCursor ec = root.outEdges(); ec.ok(); ) {
            Edge out = ec.edge();
            Node child = out.target();
            Extent childExt = (Extent)subtreeExtents.get(child);

            graph.setLocationCoords(child, x, y);
            x += (childExt.width + siblingDistance);
            placeSubtree(child);

            LayoutPath lp = graph.getEdgeLayout(out);
            lp.reset();
            lp.setPosition(graph.getCenterX(child),
                           graph.getCenterY(root));
            ec.next();
        }
    }
}
