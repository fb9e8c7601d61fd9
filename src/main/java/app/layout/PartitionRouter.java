/*
 * Lays out a graph partition by partition. A PartitionFinder gives each node a value, and edges
 * whose ends carry different values are marked as inter-partition edges. An optional child stage
 * then runs with those edges handed to a GraphEditor. After it, an optional pre-router and
 * post-router run in that order, both reading the same partition map and edge marks. The nested
 * classes fill these slots: orthogonal routers working on the marked or on all edges, a stage that
 * runs a label configuration inside a temporary node frame, and a finder that feeds
 * GraphPartitions values derived from connected components.
 */
package app.layout;

import java.awt.Rectangle;
import java.util.Objects;

import graph.algorithms.Connectivity;
import graph.algorithms.GraphPartitions;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeMap;
import app.cursor.GraphEditor;
import layout.orthogonal.OrthogonalEdgeRouter;
import y.layout.orthogonal.OrthogonalConfig;
import layout.orthogonal.OrthogonalPatternEdgeRouter;
import layout.orthogonal.OrthogonalSegmentDistributionStage;

public class PartitionRouter extends AbstractLayoutStage {

    /**
     * Required: doLayout throws IllegalStateException when no finder is set.
     */
    PartitionFinder partitionFinder;
    EdgeRouteStep preRouter;
    RoutingStage postRouter;

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    /**
     * The partition map and edge set are created on the graph and disposed at the end, so they are
     * valid only during this call and both routers must be done with them before the disposals.
     */
    public void doLayout(LayoutGraph graph) {
        PartitionFinder finder = partitionFinder;
        if (finder == null) throw new IllegalStateException("PartitionFinder must not be null");
        NodeMap partitions = graph.createNodeMap();
        EdgeSet interEdges;
        EdgeList hiddenEdges;
        partitionFinder.assignPartitions(graph, partitions);
        interEdges = graph.createEdgeSet();
        // marks the edges whose end nodes lie in different partitions
        for (EdgeCursor cursor = graph.edgeCursor(); cursor.valid(); cursor.next()) {
            Edge edge = cursor.edge();
            // Objects.equals makes two nodes that both have no partition value count as the same
            // partition, so such an edge is not marked.
            interEdges.setBool(edge, !Objects.equals(partitions.get(edge.source()), partitions.get(edge.target())));
        }
        // The inter-partition edges go to the editor only around the child's layout, and the
        // editor is disposed before the routers run.
        if (getChild() != null) {
            GraphEditor editor = new GraphEditor(graph);
            hiddenEdges = new EdgeList(graph.edgeCursor(), interEdges);
            editor.add(hiddenEdges);
            getChild().doLayout(graph);
            editor.dispose();
        }
        // The two routers run in this fixed order on the same marks.
        if (preRouter != null) {
            preRouter.route(graph, partitions, interEdges);
        }
        if (postRouter != null) {
            postRouter.route(graph, partitions, interEdges);
        }
        graph.disposeEdgeSet(interEdges);
        graph.disposeNodeMap(partitions);
    }

    public PartitionFinder getPartitionFinder() {
        return partitionFinder;
    }

    public void setPartitionFinder(PartitionFinder partitionFinder) {
        this.partitionFinder = partitionFinder;
    }

    public EdgeRouteStep getPreRouter() {
        return preRouter;
    }

    public void setPreRouter(EdgeRouteStep preRouter) {
        this.preRouter = preRouter;
    }

    public RoutingStage getPostRouter() {
        return postRouter;
    }

    public void setPostRouter(RoutingStage postRouter) {
        this.postRouter = postRouter;
    }

    /**
     * Reroutes only the marked inter-partition edges by lending the edge marks to an orthogonal
     * router under its selected-edges key.
     */
    public static class CompactRouter implements RoutingStage {

        OrthogonalEdgeRouter workState = new OrthogonalEdgeRouter();

        public CompactRouter() {
            // setWorkState replaces the router, so this zero time limit applies only to the
            // default one.
            workState.setTimeLimit(0.0);
        }

        /**
         * The selected-edges key of the current router; route installs the edge marks under it and
         * removes them again.
         */
        public Object readState() {
            return workState.getSelectedEdgesKey();
        }

        public void writeState(Object key) {
            workState.setSelectedEdgesKey(key);
        }

        public void route(LayoutGraph graph, DataMap partitions, DataMap interEdges) {
            Object key = readState();
            // Whatever provider already sits under the key is saved and put back after routing, so
            // the graph's own selection data is present again once this stage ends.
            DataMap previous = graph.getDataProvider(key);
            graph.setDataProvider(key, interEdges);
            workState.setSelectedEdgesKey(key);
            workState.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
            workState.doLayout(graph);
            graph.removeDataProvider(key);
            if (previous != null) graph.setDataProvider(key, previous);
        }

        public OrthogonalEdgeRouter getWorkState() {
            return workState;
        }

        public void setWorkState(OrthogonalEdgeRouter workState) {
            this.workState = workState;
        }
    }

    /**
     * Runs an orthogonal router on all edges or, when flipped, only on the marked inter-partition
     * edges through the router's selected-edges key.
     */
    public static class FlaggedRouter implements RoutingStage {

        OrthogonalEdgeRouter state = new OrthogonalEdgeRouter();
        private boolean flipped;

        public Object readValue() {
            return state.getSelectedEdgesKey();
        }

        public void writeValue(Object value) {
            state.setSelectedEdgesKey(value);
        }

        public boolean isFlipped() {
            return flipped;
        }

        public void setFlipped(boolean flipped) {
            this.flipped = flipped;
        }

        public void route(LayoutGraph graph, DataMap partitions, DataMap interEdges) {
            Object key = readValue();
            DataMap previous = graph.getDataProvider(key);
            if (flipped) {
                graph.setDataProvider(key, interEdges);
                state.setSelectedEdgesKey(key);
                state.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
            } else {
                state.setSelectionMode(OrthogonalEdgeRouter.ROUTE_ALL_EDGES);
            }
            state.doLayout(graph);
            // An unflipped run installs nothing under the key, so there is nothing to remove or
            // restore.
            if (!flipped) return;
            graph.removeDataProvider(key);
            if (previous != null) graph.setDataProvider(key, previous);
        }

        public OrthogonalEdgeRouter getState() {
            return state;
        }

        public void setState(OrthogonalEdgeRouter state) {
            this.state = state;
        }
    }

    /**
     * Runs the label configuration of an OrthogonalConfig inside a temporary frame of nodes,
     * either with the inter-partition marks under dataKey when enabled, or with port-constraint
     * sides filled in for edges when disabled.
     */
    public static class EdgeLabelRouter implements RoutingStage {

        private static final boolean DEFAULT_ENABLED = false;
        private static final boolean TARGET_SIDE = true;
        private static final boolean STRONG_SIDE = false;
        private static final byte PATH_FINDER_MODE = 1;
        private OrthogonalConfig labelLayout;
        private Object dataKey;
        private boolean enabled;
        private double sizeRatio;

        /**
         * Defaults: grid mode with spacing 0.75, dataKey set to the selected-edges key, disabled,
         * and a size ratio of -1, which makes placeLabelBox add no frame nodes.
         */
        public EdgeLabelRouter() {
            OrthogonalConfig.Builder builder = new OrthogonalConfig.Builder();
            builder.setMode(OrthogonalConfig.Builder.MODE_GRID);
            builder.setSpacing(0.75d);
            labelLayout = new OrthogonalConfig();
            labelLayout.configure(builder);
            dataKey = LayouterKeys.SELECTED_EDGES_KEY;
            enabled = false;
            sizeRatio = -1.0d;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Object getDataKey() {
            return dataKey;
        }

        public void setDataKey(Object dataKey) {
            this.dataKey = dataKey;
        }

        public OrthogonalConfig getLabelLayout() {
            return labelLayout;
        }

        public void setLabelLayout(OrthogonalConfig labelLayout) {
            this.labelLayout = labelLayout;
        }

        public double getSizeRatio() {
            return sizeRatio;
        }

        public void setSizeRatio(double sizeRatio) {
            this.sizeRatio = sizeRatio;
        }

        public void route(LayoutGraph graph, DataMap partitions, DataMap interEdges) {
            if (enabled) {
                placeAlongPath(graph, interEdges);
                return;
            }
            placeOnEdgeKey(graph, interEdges);
        }

        private void placeAlongPath(LayoutGraph graph, DataMap interEdges) {
            DataMap previous = graph.getDataProvider(dataKey);
            graph.setDataProvider(dataKey, interEdges);
            // The node and edge layouters of the configuration are pointed at dataKey only when
            // they are one of the listed types; other types keep whatever key they already read.
            LayouterKeys nodeStage = labelLayout.getNodeLayouter();
            if (nodeStage instanceof OrthogonalConfig.Builder) {
                ((OrthogonalConfig.Builder) nodeStage).setDataKey(dataKey);
            } else if (nodeStage instanceof OrthogonalPatternEdgeRouter) {
                ((OrthogonalPatternEdgeRouter) nodeStage).setAffectedEdgesKey(dataKey);
            }
            LayouterKeys edgeStage = labelLayout.getEdgeLayouter();
            if (edgeStage instanceof OrthogonalSegmentDistributionStage) {
                ((OrthogonalSegmentDistributionStage) edgeStage).setDataKey(dataKey);
            }
            placeLabelBox(graph);
            graph.removeDataProvider(dataKey);
            if (previous != null) graph.setDataProvider(dataKey, previous);
        }

        private void placeOnEdgeKey(LayoutGraph graph, DataMap interEdges) {
            // Existing port constraints are read first so each edge can keep its own and the
            // originals can be put back afterwards.
            DataMap sourcePorts = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
            DataMap targetPorts = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
            EdgeSet targetSides = graph.createEdgeSet();
            EdgeSet sourceSides = graph.createEdgeSet();
            EdgeSideAssigner sideAssigner = new EdgeSideAssigner();
            EdgeCursor cursor;
            for (cursor = graph.edgeCursor(); cursor.valid(); cursor.next()) {
                Edge edge = cursor.edge();
                boolean isInterEdge = interEdges.getBool(edge);
                Object targetPort = targetPorts != null ? targetPorts.get(edge) : null;
                // An edge keeps its existing constraint; otherwise an edge inside one partition
                // gets a side from EdgeSideAssigner, while an inter-partition edge without a
                // constraint gets no entry.
                if (targetPort != null) {
                    targetSides.set(edge, targetPort);
                } else if (!isInterEdge) {
                    targetSides.set(edge, sideAssigner.computeSide(graph, edge, true, false));
                }
                Object sourcePort = sourcePorts != null ? sourcePorts.get(edge) : null;
                if (sourcePort != null) {
                    sourceSides.set(edge, sourcePort);
                } else if (!isInterEdge) {
                    sourceSides.set(edge, sideAssigner.computeSide(graph, edge, false, false));
                }
            }
            graph.setDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetSides);
            graph.setDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceSides);
            placeLabelBox(graph);
            // The temporary sets are detached from the graph before being disposed, and the
            // original providers are reinstalled only if they existed.
            graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
            graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
            graph.disposeEdgeSet(sourceSides);
            graph.disposeEdgeSet(targetSides);
            if (targetPorts != null) graph.setDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetPorts);
            if (sourcePorts == null) return;
            graph.setDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePorts);
        }

        /**
         * Grows the bounding box by sizeRatio along its shorter side and sets the other gap so the
         * framed area keeps the same aspect ratio. Example: width 200, height 100 and ratio 0.1
         * give aspect 2, vertical gap 10 and horizontal gap ((100 + 20) * 2 - 200) / 2 = 20, a 240
         * by 120 frame. With the default ratio of -1 both gaps come out negative and no frame
         * nodes are made.
         */
        private void placeLabelBox(LayoutGraph graph) {
            Rectangle bounds = graph.getBoundingBox();
            double width = bounds.width;
            double height = bounds.height;
            // A zero height is treated as aspect 1 to avoid dividing by zero.
            double aspect = height != 0 ? width / height : 1;
            double verticalGap;
            double horizontalGap;
            if (aspect > 1) {
                verticalGap = height * sizeRatio;
                horizontalGap = ((height + 2 * verticalGap) * aspect - width) / 2;
            } else {
                horizontalGap = width * sizeRatio;
                verticalGap = ((width + 2 * horizontalGap) / aspect - height) / 2;
            }
            // temporary nodes framing the graph while the label layout runs
            Node top = null;
            Node left = null;
            Node bottom = null;
            Node right = null;
            // Top and bottom bars are 10 thick and reach over the side bars by the horizontal
            // margin plus 10 at each end; a negative gap counts as 0 in the margin so the bars
            // never get shorter than the box.
            if (verticalGap >= 0) {
                double margin = Math.max(horizontalGap, 0);
                top = graph.createNode();
                graph.setSize(top, width + 2 * margin + 20, 10);
                graph.setLocation(top, bounds.x - margin - 10, bounds.y - verticalGap - 10);
                bottom = graph.createNode();
                graph.setSize(bottom, width + 2 * margin + 20, 10);
                graph.setLocation(bottom, bounds.x - margin - 10, bounds.y + height + verticalGap);
            }
            if (horizontalGap >= 0) {
                double margin = Math.max(verticalGap, 0);
                left = graph.createNode();
                graph.setSize(left, 10, height + 2 * margin);
                graph.setLocation(left, bounds.x - horizontalGap - 10, bounds.y - margin);
                right = graph.createNode();
                graph.setSize(right, 10, height + 2 * margin);
                graph.setLocation(right, bounds.x + width + horizontalGap, bounds.y - margin);
            }
            // The frame nodes exist only for this call and are removed afterwards, whichever of
            // them were created.
            labelLayout.configureLabels(graph);
            if (right != null) graph.removeNode(right);
            if (left != null) graph.removeNode(left);
            if (bottom != null) graph.removeNode(bottom);
            if (top == null) return;
            graph.removeNode(top);
        }
    }

    /**
     * Contract for the post-routing slot: partitions is the finder's node map and interEdges holds
     * true for each edge between partitions.
     */
    public interface RoutingStage {

        public void route(LayoutGraph graph, DataMap partitions, DataMap interEdges);
    }

    public interface EdgeRouteStep {

        public void route(LayoutGraph graph, DataMap partitions, DataMap interEdges);
    }

    /**
     * Fills the given node map with one value per node; nodes whose values are equal form one
     * partition in doLayout.
     */
    public interface PartitionFinder {

        public void assignPartitions(LayoutGraph graph, NodeMap partitions);
    }

    /**
     * Routes the edges within partitions: the inter-partition edges are held in the editor while
     * the router runs and are left to the post stage.
     */
    public static class DefaultEdgeRouter implements EdgeRouteStep {

        OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();

        public DefaultEdgeRouter() {
            router.setSelectionMode((byte) 5);
        }

        public void route(LayoutGraph graph, DataMap partitions, DataMap interEdges) {
            GraphEditor editor = new GraphEditor(graph);
            EdgeList edges = new EdgeList(graph.edgeCursor(), interEdges);
            editor.add(edges);
            router.doLayout(graph);
            editor.dispose();
        }

        public OrthogonalEdgeRouter getRouter() {
            return router;
        }

        public void setRouter(OrthogonalEdgeRouter router) {
            this.router = router;
        }
    }

    /**
     * Passes GraphPartitions.distribute a value raised by one for each connected component beyond
     * the first.
     */
    public static class LengthSpacingFinder implements PartitionFinder {

        int minSpacing;
        int baseSpacing = Integer.MAX_VALUE;

        public void assignPartitions(LayoutGraph graph, NodeMap partitions) {
            // Example: baseSpacing 10 with 3 components gives 12; with the default
            // Integer.MAX_VALUE any second component overflows the sum and the base value is kept.
            int componentCount = Connectivity.connectedComponents(graph).length;
            int spacing = baseSpacing;
            if (componentCount > 1) {
                spacing += componentCount - 1;
                // falls back to the base value when the sum overflows
                if (spacing <= 0) spacing = baseSpacing;
            }
            // The first count is capped at the graph's node count; minSpacing starts at 0.
            GraphPartitions.distribute(graph, partitions, false, Math.min(minSpacing, graph.getNodeCount()), spacing, null);
        }

        public int getBaseSpacing() {
            return baseSpacing;
        }

        public void setBaseSpacing(int baseSpacing) {
            this.baseSpacing = baseSpacing;
        }

        public int getMinSpacing() {
            return minSpacing;
        }

        public void setMinSpacing(int minSpacing) {
            this.minSpacing = minSpacing;
        }
    }
}
