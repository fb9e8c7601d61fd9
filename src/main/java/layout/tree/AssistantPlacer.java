/*
 * Lays out a tree node whose children are of two kinds: assistants, whose target node is in the
 * data map under ASSISTANT_KEY, and ordinary children. For a node with out-edges, createRoute
 * returns an AssistantStage. Its visit hangs the ordinary children under a new dummy node linked
 * from the root and registers childPlacer for that dummy, so the root keeps only its assistants
 * plus the dummy edge. layoutNodes then passes that root to assistantHelper. The stage's finish
 * must follow visit: it moves the dummy's edges back to the root, merging their routes, and
 * deletes the dummy.
 */
package layout.tree;

import java.util.ArrayList;
import java.util.Comparator;

import app.geometry.Point2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Graph;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSink;
import y.graph.Node;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;

public class AssistantPlacer extends AbstractAligner {
    
    /**
     * An edge counts as an assistant edge when the graph's data map under this key contains the
     * edge's target.
     */
    public static final Object ASSISTANT_KEY = "y.layout.tree.AssistantPlacer.ASSISTANT_DPKEY";

    private LayoutStrategy childPlacer;
    private LeftRightPlacer assistantHelper;

    public AssistantPlacer() {
        this(Matrix.identity);
    }

    /**
     * The default childPlacer is a SubtreeLayouter with a centered root and median child
     * alignment, and assistantHelper shares the same orientation.
     */
    public AssistantPlacer(Matrix orientation) {
        super(orientation);
        this.assistantHelper = new LeftRightPlacer(orientation);
        this.childPlacer = new SubtreeLayouter(orientation, Alignment.CENTER);
        ((SubtreeLayouter)childPlacer).setCenterRoot(true);
        ((SubtreeLayouter)childPlacer).setChildAlignment(Alignment.MEDIAN);
    }

    /**
     * Throws on every call, as createCell does; layoutNodes does not use these hooks and hands
     * placement to assistantHelper.
     */
    protected byte computeSide(Node n) {
        throw new IllegalStateException("Should not be called");
    }

    public void applyLayout(Node newRoot, EdgeSink edgeSink) {
        assistantHelper.applyLayout(newRoot, edgeSink);
    }

    protected EdgeData.EdgeDataInfo lookupLayout(Node n) {
        return (EdgeData.EdgeDataInfo)primaryMapper.get(n);
    }

    /**
     * A leaf gets no stage, so nothing is rewired for it; any other node gets a fresh
     * AssistantStage bound to layoutGraph and currentRoot.
     */
    public PlacementStage createRoute(EdgeData data, final LayoutGraph layoutGraph, final Node currentRoot) {
        if(currentRoot.outDegree() == 0) {
            return null;
        }
        return new AssistantStage(layoutGraph, currentRoot);
    }

    public void setSpacing(double spacing) {
        super.setSpacing(spacing);
        assistantHelper.setSpacing(spacing);
    }

    /**
     * A leaf returns its stored info untouched. Otherwise the mappers and graph are kept for later
     * lookups and cells is reset. The first non-assistant out-edge is moved after the root's last
     * out-edge, so it comes last in the edge order that assistantHelper lays out.
     */
    public EdgeData.EdgeDataInfo layoutNodes(DataMap nodeToEdgeDataIDMapper, DataMap edgeToEdgeDataIDMapper, LayoutGraph g, Node newRoot, byte side) {
        if(newRoot.outDegree() == 0) {
            return (EdgeData.EdgeDataInfo)nodeToEdgeDataIDMapper.get(newRoot);
        }
        primaryMapper = nodeToEdgeDataIDMapper;
        secondaryMapper = edgeToEdgeDataIDMapper;
        graph = g;
        cells = new ArrayList();
        Edge e = findNonAssistantEdge(g, newRoot);
        g.changeEdge(e, e.source().lastOutEdge(), e.target(), Graph.AFTER, Graph.AFTER);

        return assistantHelper.layoutNodes(nodeToEdgeDataIDMapper, edgeToEdgeDataIDMapper, g, newRoot, side);
    }

    /**
     * Walks the edges from firstEdge and returns the first whose target is not in the
     * ASSISTANT_KEY map, or simply the first edge when that map is absent; throws when the node
     * has no edges or every target is an assistant.
     */
    private static Edge findNonAssistantEdge(LayoutGraph graph, Node n) {
        boolean trap = trapFlag;
        DataMap assistantDpkey = graph.getDataMap(ASSISTANT_KEY);
        for(Edge e = n.firstEdge(); e != null;) {
            if(assistantDpkey == null || !assistantDpkey.contains(e.target())) {
                return e;
            }
            e = e.nextEdge();
            if(trap) break;
        }
        throw new IllegalStateException("No edge found that is *not* an assistant");
    }

    protected TransformableShape createCell(Node newRoot, byte side) {
        throw new IllegalStateException("Should not be called");
    }

    public void setChildPlacer(LayoutStrategy childPlacer) {
        this.childPlacer = childPlacer;
    }

    public LayoutStrategy getChildPlacer() {
        return childPlacer;
    }

    /**
     * Ordinary children use childPlacer's comparator only when childPlacer implements
     * ComparatorProvider; otherwise they compare as equal.
     */
    public Comparator createComparator() {
        return combineComparators(assistantHelper.getComparator(), childPlacer instanceof ComparatorProvider? ((ComparatorProvider)childPlacer).getComparator() : null);
    }

    /**
     * Both targets are checked against the map of e1's graph. Example: an assistant edge against
     * an ordinary one gives v1 = 1, v2 = 0 and returns -1, so the assistant sorts first. Two
     * ordinary edges go to childComparator and two assistants to assistantComparator, and a
     * missing comparator yields 0.
     */
    public static Comparator combineComparators(final Comparator assistantComparator, final Comparator childComparator) {
        return new Comparator() {

            public int compare(Object o1, Object o2) {
                Edge e1 = (Edge)o1;
                Edge e2 = (Edge)o2;
                DataMap dataMap = e1.getGraph().getDataMap(ASSISTANT_KEY);
                int v1 = dataMap != null && dataMap.contains(e1.target()) ? 1 : 0;
                int v2 = dataMap != null && dataMap.contains(e2.target()) ? 1 : 0;
                // assistants are ordered before the other children
                if(v1 != v2) {
                    return v1 == 0 ? 1 : -1;
                }
                return v1 == 0 || v2 == 0 ? childComparator != null ? childComparator.compare(o1, o2) : 0 : assistantComparator != null ? assistantComparator.compare(o1, o2) : 0;
            }

        };
    }

    /**
     * Ranks every pair equal; visit installs it as the root's comparator once it has taken the
     * root's original comparator for its own sorting.
     */
    private static final class ZeroComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            return 0;
        }

    }

    private class AssistantStage implements PlacementStage {

        private final LayoutGraph graph;
        private final Node root;
        final EdgeLabelPlacer2 childLayerer = new EdgeLabelPlacer2();
        private Edge assistantRoot;

        AssistantStage(LayoutGraph g, Node r) {
            graph = g;
            root = r;
        }

        public void visit(EdgeSink nodeSink, EdgeSink layerSink, EdgeSink comparatorSink) {
            boolean trap = trapFlag;
            // The 1×1 dummy at the origin stands in for all ordinary children, and layerSink
            // registers childLayerer for it.
            Node dummy = graph.createNode();
            MutableBounds dummyBounds = graph.getNodeLayout(dummy);
            dummyBounds.setSize(1D, 1D);
            dummyBounds.setLocation(0D, 0D);
            layerSink.accept(dummy, childLayerer);
            DataMap assistantDpkey = graph.getDataMap(ASSISTANT_KEY);
            if(root.outDegree() > 0) {
                // The root's comparator must be read here, before the next line replaces it with
                // ZeroComparator.
                Comparator comparator = (Comparator) comparatorSink.get(root);
                comparatorSink.accept(root, new ZeroComparator());
                if (comparator != null) {
                    // the non-assistant children move to the dummy node in comparator order
                    EdgeList childEdges = new EdgeList();
                    Edge e = root.firstEdge();
                    do {
                        if (e == null) {
                            break;
                        }
                        if (assistantDpkey == null || !assistantDpkey.contains(e.target())) {
                            childEdges.add(e);
                        }
                        e = e.nextEdge();
                        if (trap) {
                            break;
                        }
                    } while (true);
                    childEdges.sort(comparator);
                    EdgeCursor ec = childEdges.cursor();
                    while (true) {
                        if (ec.valid()) {
                            graph.changeEdge(ec.edge(), dummy, ec.edge().target());
                            ec.next();
                            if (trap) {
                                break;
                            }
                            continue;
                        }
                        // By now only assistant edges remain on the root, so this orders the
                        // assistants with the same comparator.
                        root.sortEdges(comparator);
                        break;
                    }
                    if (!trap) {
                        assistantRoot = graph.createEdge(root, dummy);
                        nodeSink.accept(dummy, childPlacer);
                        return;
                    }
                }
                // Without a comparator, the ordinary children move to the dummy in their current
                // edge order.
                for (Edge e = root.firstEdge(); e != null; ) {
                    // next is read first, because changeEdge gives e the dummy as its source.
                    Edge next = e.nextEdge();
                    if (trap) {
                        return;
                    }
                    if (assistantDpkey == null || !assistantDpkey.contains(e.target())) {
                        graph.changeEdge(e, dummy, e.target());
                    }
                    e = next;
                    if (trap) {
                        break;
                    }
                }

            }
            assistantRoot = graph.createEdge(root, dummy);
            nodeSink.accept(dummy, childPlacer);
        }

        /**
         * Requires visit to have run, since visit sets assistantRoot. Each edge of the dummy is
         * reattached to the root. Its bends become the points of the root-to-dummy edge, then the
         * dummy's center, then its own points, and it starts at the root-to-dummy source point.
         * For example, a dummy edge without points and a dummy center of (5, 9) give each child
         * edge a first bend at (5, 9).
         */
        public void finish() {
            boolean trap = trapFlag;
            Node assistant = assistantRoot.target();
            Point2 location = graph.getSourcePoint(assistantRoot);
            Config config = graph.getLabelCollection(assistantRoot);
            config.add(graph.getCenter(assistant));
            Edge e = assistant.firstEdge();
            while (e != null) {
                Edge next = e.nextEdge();
                graph.changeEdge(e, root, e.target());
                Config tempConfig = new Config(config);
                tempConfig.addAll(graph.getLabelCollection(e));
                graph.setBendsFromList(e, tempConfig);
                graph.setSourcePoint(e, location);
                e = next;
                if(trap) return;
                if(trap) break;
            }
            graph.removeNode(assistant);
        }
    }

}
