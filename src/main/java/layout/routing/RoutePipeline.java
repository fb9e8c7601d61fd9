package layout.routing;

import java.util.ArrayList;
import java.util.List;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.geometry.Point3;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import layout.hierarchic.EdgeCounter;
import y.util.Maps;

/**
 * Lets a {@link Step} distribute the nodes of a graph into node chains and
 * stores the chain index of every node.
 */
public class RoutePipeline implements EdgeCounter {
    /**
     * This is never null, because both the constructor and setStage reject null.
     */
    private Step builder;


    /**
     * Creates an instance using the given stage.
     */
    public RoutePipeline(final Step builder) {
        if(builder == null) {
            throw new NullPointerException();
        }
        this.builder = builder;
    }


    /**
     * Runs the stage, stores the chain index of every node in the given map,
     * and reverses every edge whose source has a higher index than its target.
     *
     * @param graph the graph whose nodes to distribute
     * @param chainIndex receives the chain index of every node
     * @param edgeList receives the reversed edges; it is cleared first
     * @return the number of chains
     */
    public int assignLayers(final LayoutGraph graph, final NodeMap chainIndex, EdgeList edgeList) {
        final boolean isD = Flags.debug;
        // Every node receives fresh node information before the stage runs.
        // PathEntry.addSourcePoint casts this information to RouteNode and calls setEntry on it,
        // so a node without it cannot be added to a chain.
        final NodeMap nodeMap = Maps.createNodeMap();
        final EdgeSet bendMap = Maps.createEdgeMap();
        final NodeLookup lookup = new NodeLookup(nodeMap, bendMap);
        NodeCursor cursor2;
        final NodeCursor cursor = graph.nodes();

        while(cursor.ok()) {
            nodeMap.set(cursor.node(), new EdgeRouteNode(null, null, null));
            cursor.next();
            if(isD) {
                break;
            }
        }

        // The layer resolves node information through the same maps, so chain membership is
        // written into the information created above.
        final NodeLayer assigner = new PathList(lookup);
        NodeChain sample;

        builder.apply(graph, assigner, lookup);

        int i = 0;
        while(true) {
            if(i < assigner.size()) {
                sample = assigner.getChain(i);
                if(isD) {
                    break;
                }

                // Every node of chain i gets the value i. Nodes that the stage put into no chain
                // get no value written here.
                cursor2 = sample.getNodes().nodes();

                while(cursor2.ok()) {
                    chainIndex.setInt(cursor2.node(), i);
                    cursor2.next();
                    if(isD) {
                        break;
                    }
                }

                if(!isD) {
                    ++i;
                    continue;
                }
            }

            // Earlier content of edgeList is discarded, so afterwards it lists exactly the edges
            // reversed below.
            edgeList.clear();
            break;
        }

        Edge edge;

        for(final EdgeCursor cursor1 = graph.edges(); cursor1.ok(); cursor1.next()) {
            edge = cursor1.edge();

            int nodeIndexA = chainIndex.getInt(edge.source());

            if(isD) {
                return nodeIndexA;
            }

            // Afterwards every edge runs from a lower or equal chain index to a higher one. Edges
            // within one chain are kept. An edge from chain 3 to chain 1 is reversed and recorded.
            if(nodeIndexA > chainIndex.getInt(edge.target())) {
                graph.reverseEdge(edge);
                edgeList.add(edge);
            }

            if(isD) {
                break;
            }

        }

        // This is the number of chains after the stage ran, including chains that hold no nodes.
        return assigner.size();
    }


    public Step getStage() {
        return this.builder;
    }


    public void setStage(Step builder) {
        if(builder == null) {
            throw new IllegalArgumentException("null");
        }
        this.builder = builder;
    }

    /**
     * List based layer of node chains. Chain indices are updated lazily after
     * insertions and removals.
     */
    static final class PathList implements NodeLayer {
        /**
         * The list holds PathEntry instances. Each entry also stores its own index, and that
         * stored index is only valid while dirty is false.
         */
        final List elements = new ArrayList();
        final ElementResolver context;
        /**
         * This is set when an insertion or removal shifts later entries. getIndex then renumbers
         * the whole list before answering.
         */
        boolean dirty;


        PathList(final ElementResolver context) {
            this.context = context;
        }


        /**
         * Creates a new empty layer using the same resolver.
         */
        public NodeLayer copy() {
            return new PathList(context);
        }


        /**
         * Returns the chain at the given index.
         */
        public NodeChain getChain(final int index) {
            return (NodeChain) elements.get(index);
        }


        /**
         * Inserts a new chain of the given kind at the given index.
         *
         * @throws IndexOutOfBoundsException if the index exceeds the size
         */
        public NodeChain findChain(final byte type, final int value) {
            final NodeChain interim;

            // Inserting before the end shifts later entries, so they must be renumbered. Appending
            // at the end shifts nothing. A negative value makes ArrayList.add throw.
            if(elements.size() > value) {
                elements.add(value, interim = new PathEntry(type, value));
                dirty = true;
            } else if(elements.size() == value) {
                elements.add(interim = new PathEntry(type, value));
            } else {
                throw new IndexOutOfBoundsException();
            }

            return interim;
        }


        /**
         * Removes the chain at the given index and marks it as removed.
         */
        public void removeAt(final int index) {
            // Removing the last entry shifts nothing, so the stored indices stay valid.
            if(index < elements.size() - 1) {
                this.dirty = true;
            }
            PathEntry entry = (PathEntry) elements.remove(index);
            // An index of -1 marks the entry as removed, so a second remove() throws
            // IllegalStateException.
            entry.index = -1;
        }


        /**
         * Returns the number of elements contained within this collection.
         *
         * @return the number of elements within this collection
         */
        public int size() {
            return elements.size();
        }


        /**
         * Reindex all elements within this collection.
         */
        void reindex() {
            boolean isD = Flags.debug;
            if(this.dirty) {
                for(int i = 0; i < elements.size(); ++i) {
                    ((PathEntry) elements.get(i)).index = i;
                    if(isD) {
                        return;
                    }

                    if(isD) {
                        break;
                    }
                }

                this.dirty = false;
            }
        }


        /**
         * A chain of nodes within the layer.
         */
        final class PathEntry implements NodeChain {
            /** The index of the current item. */
            int index;

            /** The nodes of this chain. */
            NodeList sourcePoints = new NodeList();

            /**
             * The kind of this chain.
             */
            byte kind;

            /** The edges added to this entry. */
            EdgeList ports = new EdgeList();


            public void remove() {
                // getIndex is used instead of the field so that stale indices are refreshed before
                // the entry is removed by position.
                if(index < 0) {
                    throw new IllegalStateException();
                }
                removeAt(this.getIndex());
            }


            /**
             * Creates an instance.
             *
             * @param type the kind of the chain
             * @param index the index of the chain within the layer
             */
            public PathEntry(
                    final byte type,
                    final int index) {
                this.index = index;
                this.kind = type;
            }


            public void addNode(final Node edge2node) {
                // The node information must be a RouteNode, or the cast fails. Its position is the
                // chain size before adding, so the first node gets position 0.
                final RouteNode mapping = (RouteNode) context.getInfo(edge2node);

                // own the node
                mapping.setEntry(this);

                // assign the position within this chain
                mapping.setIndex(sourcePoints.size());
                sourcePoints.add(edge2node);
            }


            public int getIndex() {
                if(dirty) {
                    reindex();
                }
                return this.index;
            }


            public int size() {
                return sourcePoints.size();
            }


            public void reset() {
                remove();
            }


            public app.grid.Row getCount() {
                return null;
            }


            public NodeList getNodes() {
                return this.sourcePoints;
            }


            public byte getIndexB() {
                return kind;
            }


            /**
             * Replaces the nodes of this chain by the given ones and updates
             * their positions.
             *
             * @param updates the new nodes; must have as many elements as this
             *           chain
             */
            public void setSequence(Config updates) {
                final boolean isD = Flags.debug;
                // Values are replaced cell by cell, so the list keeps its cells. Positions are
                // renumbered from 0 in the order given. The chain recorded in each node's
                // information is left unchanged.
                if(updates.size() != sourcePoints.size()) {
                    throw new IllegalArgumentException();
                }

                ListCell src = updates.firstCell();
                ListCell dst = sourcePoints.firstCell();
                Node value;
                RouteNode mapping;
                int index = 0;

                while(src != null) {
                    mapping = (RouteNode) context.getInfo((value = (Node) src.getValue()));
                    dst.setValue(value);

                    mapping.setIndex(index++);

                    src = src.next();
                    dst = dst.next();
                    if(isD) {
                        break;
                    }

                }
            }


            /**
             * Removes the given node from this chain and updates the positions
             * of the remaining nodes.
             *
             * @param edge2node the node to remove
             */
            public void removeNode(final Node edge2node) {
                final boolean isD = Flags.debug;
                int index = 0;

                Node value;
                RouteNode mapping;

                ListCell cursor = sourcePoints.firstCell();

                // Remaining nodes are renumbered from 0 in list order. A node not in the chain
                // leaves the list unchanged but still renumbers it.
                while(cursor != null) {
                    value = (Node) cursor.getValue();

                    if(value == edge2node) {
                        sourcePoints.remove(cursor);
                        if(isD) {
                            mapping = (RouteNode) context.getInfo(value);
                            mapping.setIndex(index++);
                        }
                    } else {
                        mapping = (RouteNode) context.getInfo(value);
                        mapping.setIndex(index++);
                    }

                    cursor = cursor.next();
                    if(isD) {
                        break;
                    }

                }
            }


            public Config graph() {
                return ports;
            }


            /**
             * Adds an edge to this entry.
             *
             * @param edge the {@link Edge} to be added
             */
            public void addEdge2(Edge edge) {
                ports.add(edge);
            }

        }
    }

    /**
     * Resolves node and edge information from maps.
     */
    static final class NodeLookup implements ElementResolver {
        NodeMap nodeMap;
        EdgeSet edgeMap;


        /**
         * Creates an instance.
         *
         * @param nodeMap the map holding the node information
         * @param edgeMap the map holding the edge information
         */
        public NodeLookup(final NodeMap nodeMap, final EdgeSet edgeMap) {
            this.nodeMap = nodeMap;
            this.edgeMap = edgeMap;
        }


        /**
         * Gets the information for a specific edge.
         *
         * @param edge an edge of the graph.
         */
        public LayoutContext getEdgeContext(final Edge edge) {
            return (LayoutContext) edgeMap.get(edge);
        }


        /**
         * Gets the information for a specific node.
         *
         * @param node a node of the graph.
         */
        public layout.routing.NodeCursor getInfo(final Node node) {
            return (layout.routing.NodeCursor) nodeMap.get(node);
        }

    }

    /**
     * Node information of a regular graph node, holding bend edges and lazily
     * created side profiles.
     */
    static class EdgeRouteNode extends AbstractRouteNode implements RouteNode {
        /**
         * The bend list is created on the first addBend. getCursor and getCount treat a missing
         * list as empty, but removeBendPoint needs the list to exist.
         */
        Config bends;
        Point3[] cachedPoints;
        final Flags.Kind mode;


        /**
         * Creates a new instance; a <code>null</code> mode is replaced by the
         * default one.
         */
        EdgeRouteNode(
                final SpacingConfig connector,
                final SortKey owner,
                Flags.Kind mode
                ) {
            super(connector, owner);

            if(mode == null) {
                mode = Flags.Kind.DEFAULT;
            }

            this.mode = mode;
        }


        public Flags.Kind getMode() {
            return mode;
        }


        /**
         * Type 0 is the only type EdgeLabelLayouter.placeLabel works on.
         */
        public byte getType() {
            return 0;
        }


        /**
         * Returns the first cell of the bend edges, or <code>null</code> if
         * there are none.
         */
        public ListCell getCursor() {
            return bends != null ? this.bends.firstCell() : null;
        }


        public ListCell addBend(final Edge edge) {
            if(bends == null) {
                bends = new Config();
            }
            return bends.addLast(edge);
        }


        public void removeBendPoint(final ListCell cell) {
            bends.remove(cell);
        }


        public int getCount() {
            return bends != null ? bends.size() : 0;
        }


        /**
         * Returns the profile of the given side, creating it from the bounds
         * if needed.
         */
        public Point3 getNodeAt(final int index, final MutableBounds bounds) {
            final boolean isD = Flags.debug;
            // Each side profile is built once, from the bounds passed on the first call for that
            // side; later calls ignore the bounds. Valid sides are 0 to 3, and any other index
            // fails on the four-element array.
            if(cachedPoints == null) {
                cachedPoints = new Point3[4];
            }

            if(cachedPoints[index] == null) {
                switch(index) {
                    case 0: {
                        // With the node at the origin, side 0 spans the width at 0, side 1 the
                        // height at the width, side 2 the width at the height, and side 3 the
                        // height at 0.
                        cachedPoints[index] = new Point3(0d, bounds.getWidth(), 0d);
                        if(!isD) {
                            return cachedPoints[index];
                        }
                    }
                    case 1: {
                        cachedPoints[index] = new Point3(0d, bounds.getHeight(), bounds.getWidth());
                        if(!isD) {
                            return cachedPoints[index];
                        }
                    }
                    case 2: {
                        cachedPoints[index] = new Point3(0d, bounds.getWidth(), bounds.getHeight());
                        if(!isD) {
                            return cachedPoints[index];
                        }
                    }
                    case 3: {
                        cachedPoints[index] = new Point3(0d, bounds.getHeight(), 0d);
                        break;
                    }
                    default:
                        return cachedPoints[index];
                }
            }

            return cachedPoints[index];
        }


        /**
         * Returns the profile of the given side, or <code>null</code> if it
         * has not been created.
         *
         * @param index the side within the range <code>[0, 4)</code>
         */
        public Point3 getNodeAt(final int index) {
            // This never creates a profile. It returns null until the two-argument overload has
            // built one.
            if(cachedPoints == null) {
                return null;
            }
            return cachedPoints[index];
        }

    }

    /**
     * Base implementation of the node information.
     */
    abstract static class AbstractRouteNode implements RouteNode {
        /** The chain this node belongs to. */
        NodeChain entry;

        /** The index within the chain. */
        int index;

        final SpacingConfig connector;

        SortKey owner;

        Node anchor;


        AbstractRouteNode(
                final SpacingConfig connector,
                final SortKey owner) {
            this.connector = connector;
            this.owner = owner;
        }


        public Flags.Kind getMode() {
            return Flags.Kind.DEFAULT;
        }


        public final SortKey getCoordinates() {
            return owner;
        }


        public final SpacingConfig getLayerList() {
            return connector;
        }


        /**
         * The base class does not support these operations; subclasses that need them must
         * override them.
         */
        public Edge getRepresentedEdge() {
            throw new UnsupportedOperationException();
        }


        public Node getGroup() {
            throw new UnsupportedOperationException();
        }


        /**
         * Returns the index of the chain this node belongs to.
         */
        public int getLayer() {
            // This needs setEntry to have been called first, and it reflects later insertions and
            // removals in the layer.
            return entry.getIndex();
        }


        public Node getTargetEdge() {
            return null;
        }


        /** Every node of this pipeline is a plain graph node, flag 0, with no partner node. */
        public byte getFlag() {
            return 0;
        }


        public Node getSourceEdge() {
            return null;
        }


        /**
         * Returns the index within the chain this node belongs to.
         */
        public int getIndexB() {
            return index;
        }


        public void setPoint(final Edge edge) {
            throw new UnsupportedOperationException();
        }


        public void setAnchor(final Node dummyNode) {
            throw new UnsupportedOperationException();
        }


        /**
         * Sets the chain this node belongs to.
         */
        public void setEntry(final NodeChain entry) {
            this.entry = entry;
        }


        /**
         * Sets the index within the chain this node belongs to.
         */
        public void setIndex(final int index) {
            this.index = index;
        }


        public NodeLayer getSuccessors() {
            return null;
        }


        public Object getPayload() {
            return null;
        }


        public Node getAnchorNode() {
            return anchor;
        }


        public void setAnchorNode(final Node anchorNode) {
            this.anchor = anchorNode;
        }


        public ListCell getCursor() {
            return null;
        }


        public ListCell addBend(final Edge to_undock) {
            throw new UnsupportedOperationException();
        }


        public void removeBendPoint(final ListCell cell) {
            throw new UnsupportedOperationException();
        }


        public int getCount() {
            return 0;
        }


        public Point3 getNodeAt(final int index) {
            return null;
        }


        public Point3 getNodeAt(final int index, MutableBounds mb) {
            throw new UnsupportedOperationException();
        }


        public void setOwner(SortKey owner) {
            this.owner = owner;
        }

    }

    /**
     * Node information that can be attached to a chain.
     */
    interface RouteNode extends layout.routing.NodeCursor {
        /**
         * Sets the chain this node belongs to.
         */
        void setEntry(final NodeChain entry);

        /**
         * Sets the index within the chain this node belongs to.
         */
        void setIndex(final int index);

        void setAnchorNode(final Node node);

        void setOwner(final SortKey key);

        ListCell addBend(final Edge edge);

        void removeBendPoint(final ListCell cell);
    }
}
