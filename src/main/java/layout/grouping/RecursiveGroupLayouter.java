package layout.grouping;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import graph.algorithms.Deadline;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.PointIterator;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import app.layout.AbstractLayoutStage;
import app.layout.ArrowEnd;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.MutableBounds;
import app.layout.LayoutPath;
import app.layout.PortCandidateSet;
import app.layout.PortConstraint2;
import app.layout.PortConstraintKeys;
import app.cursor.AbstractDataReader;
import app.cursor.GraphEditor;
import y.util.Maps;

public class RecursiveGroupLayouter extends AbstractLayoutStage {

	/**
	 * A data provider key used to describe the {@link LayouterKeys} that should
	 * be applied to a group node. Data providers registered with this key
	 * return instances of {@link LayouterKeys}. If the group should not be
	 * laid out there should be no mapping for the corresponding node.
	 */
	public static final Object groupNodeLayouterKey = "y.layout.grouping.RecursiveGroupLayouter.GROUP_NODE_LAYOUTER_DPKEY";

	/**
	 * A layouter implementation that does nothing.
	 */
	public static final LayouterKeys defaultLayouter = new NoOpLayouter();

	/**
	 * The extra cost of every slot except the middle one of a side.
	 */
	private final static double unitWeight = 1.0; // port balancing

	/**
	 * The extra cost of a slot within overlapMargin of a point where a routed edge crossed the
	 * border.
	 */
	private final static double bendPenalty = 10; // port balancing

  public RecursiveGroupLayouter() {
    this(null, new GroupAlignment());
  }

  public RecursiveGroupLayouter(LayouterKeys layouter) {
    this(layouter, new GroupAlignment());
  }

	/**
	 * Creates a new RecursiveGroupLayouter instance.
	 * @param layouter The layouter to use if not otherwise specified.
	 */
  public RecursiveGroupLayouter(final LayouterKeys layouter, GroupBoundsProvider labeler) {
		addChild(layouter);
    this.labeler = labeler;
	}

  public boolean getUseCoordinates(){
    return this.useCoordinates;
  }

  public void setUseCoordinates(boolean useCoordinates){
    this.useCoordinates = useCoordinates;
  }

	public boolean getDefaultPorts() {
		return defaultPorts;
	}

	public void setDefaultPorts(boolean defaultPorts) {
		this.defaultPorts = defaultPorts;
	}

  public boolean getUsePorts(){
    return usePorts;
  }

  public void setUsePorts(boolean usePorts){
    this.usePorts = usePorts;
  }

  public boolean getIncludeUnconnected(){
    return this.includeUnconnected;
  }

  public void setIncludeUnconnected(boolean includeUnconnected){
    this.includeUnconnected = includeUnconnected;
  }

	public boolean canLayout(LayoutGraph graph) {
		return graph != null;
	}

	/**
	 * Without a layouter provider every group counts as having a layouter, so each layoutable
	 * group is laid out on its own.
	 */
	private boolean hasNodeLayouter(Node node) {
    if(nodeLayouters != null){
      return nodeLayouters.get(node) != null;
    }
		return true;
	}

	/**
	 * For null, or when no provider exists, the core layouter is returned. This is how the root
	 * level gets it.
	 */
	private LayouterKeys getNodeLayouter(Node node) {
		if (nodeLayouters != null && node != null) {
			return (LayouterKeys) nodeLayouters.get(node);
		}
		return getChild();
	}

  /**
   * This descends into nested groups without a layouter, matching the nodes NodeOrderer selects
   * for this level. Nodes without a stored center keep their position.
   */
  private void layoutSubtree(Node root, ContainmentMap containment){
    // walk over all nodes of the subtree defined by root and apply
    // their stored positions
    NodeList nodes = new NodeList(containment.getChildren(root));
    while(!nodes.isEmpty()){
      Node node = nodes.popNode();
      if(isLayoutable(node, containment) && !hasNodeLayouter(node)){
        nodes.addAll(containment.getChildren(node));
      }
      Point2 offset = (Point2)nodePositions.get(node);
      if(offset == null){
        continue;
      }
      graph.setCenter(node, offset);
    }
  }

  /**
   * Only group nodes qualify, and an empty group qualifies only when includeUnconnected is set.
   */
  private boolean isLayoutable(Node node, ContainmentMap containment){
    return containment.isGroupNode(node) && (getIncludeUnconnected() || containment.hasChildren(node));
  }

	/**
	 * Children of a group with its own layouter get that group node as their id, so their edges to
	 * outside count as cross-group edges. A group without a layouter passes its parent's id on,
	 * because its content is laid out at the parent level. The group node itself keeps its
	 * parent's id.
	 */
	private void assignGroupId(Node root, Object groupId, NodeMap groupIds, ContainmentMap containment) {
		for(NodeCursor cursor = containment.getChildren(root).nodes(); cursor.ok(); cursor.next()){
  		Node node = cursor.node();
  		groupIds.set(node, groupId);
  		if (isLayoutable(node, containment)){
  			if (hasNodeLayouter(node)){
  				assignGroupId(node, node, groupIds, containment);
  				if (ContainmentMap.controlFlag){
  					assignGroupId(node, groupId, groupIds, containment);
  				}
  			} else {
  				assignGroupId(node, groupId, groupIds, containment);
  			}
  		}
    }
	}

	public void doLayout(LayoutGraph graph) {
		this.graph = graph;
		// Without grouping the core layouter runs on the whole graph, with no port or marker
		// handling.
		if (ContainmentMap.isGrouped(graph)){

      nodeLayouters = graph.getDataProvider(groupNodeLayouterKey);
			if(nodeLayouters != null){
				// The provider is taken off while layouters run on this graph and re-added at the
				// end.
				graph.removeDataProvider(groupNodeLayouterKey);
			}

      // prepare sides
      nodePorts = graph.createNodeMap();
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
        nodePorts.set(nc.node(), new SidePorts());
      }

			ContainmentMap containment = new ContainmentMap(graph);

			initMaps();

			// used to restore the original coordinates after
      // the recursive layout has been done
			nodeOffsets = graph.createNodeMap();
			// maps node to group id
      NodeMap groupIds = graph.createNodeMap();

      // id used to determine in which groups the nodes are located
			Object groupId = new Object();
			assignGroupId(containment.getRoot(), groupId, groupIds, containment);

			// selects the nodes of the group that is laid out
			NodeOrderer orderer = new NodeOrderer(graph, containment);

			// store current node locations
			nodePositions = graph.createNodeMap();
      if(useCoordinates){
        copyNodePositions();
      }

			// save group markers
			saveMarkers();
			// save current port positions
			recordPortPositions();

      // set up the port candidates of all edges
			setupPorts();

			portCounts = graph.createNodeMap();
			nodeSlotLists = graph.createNodeMap();

			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				// The side-specific slot methods read portCounts to size their slot rows.
				portCounts.setInt(node, node.degree());
				nodeSlotLists.set(node, new NodePortSlots());
			}

      // map nodes to port candidate sets
      portGroups = graph.createNodeMap();
			// we store the portcandidates in this map for later use
      DataMap portCandidateSets = graph.getDataProvider(PortCandidateSet.DP_KEY);
			if (portCandidateSets == null) {
				// portGroups is exposed as the candidate provider only when the graph had none. In
				// that case it is removed again at the end.
				graph.addDataProvider(PortCandidateSet.DP_KEY, portGroups);
			}

			processedEdges = graph.createEdgeMap();

			NodeList roots = containment.getDescendants(containment.getRoot());

			Deadline deadline = Deadline.getOrDefault(graph);

			// The nodeOffsets entries written in this loop are read by sumOffsets for later groups
			// and by shiftSubtree at the end.
			for(ListCell cell = roots.firstCell(); cell != null; cell = cell.next()){
				Node node = (Node)cell.getValue();
  			if (isLayoutable(node, containment) && hasNodeLayouter(node)) {
  				deadline.isExpired();

          // retrieve the layouter
  				LayouterKeys nodeLayouter = getNodeLayouter(node);
					// select the contained nodes
          orderer.layoutGroup(node);
					// now run the layouter
					if (nodeLayouter != null) {
						// Edges into and out of the group are rerouted to the group node here.
						// adjustEdgeBends restores them after the group is resized.
						assignPortsForEdges(containment);

            // if applicable copy group member coordinates before routing.
            if(useCoordinates){
              layoutSubtree(node, containment);
            }

						// mark the group nodes and their children
						markGroupEdges(containment);
						// route and post processing
            nodeLayouter.doLayout(graph);
						// clear indicators
						clearMarkers();
					}
          // assign new bounds to group node.
          if(labeler != null){
            // compute bounds using the labeler
            Rectangle2D bounds =
              labeler.computeBounds(graph, node, containment.getChildren(node));
            // Both branches reinsert the group node, so it takes part when its parent level is
            // laid out.
            graph.reInsertNode(node);
            graph.setSize(node, bounds.getWidth(), bounds.getHeight());
   				  graph.setLocationCoords(node, bounds.getX(), bounds.getY());
            if(ContainmentMap.controlFlag){
              graph.reInsertNode(node);
            }
		    	} else {
            graph.reInsertNode(node);
          }
          // memorize positions of group in the parent group system after
          // the layout of the group is complete
					if (nodeLayouter != null) {
            MutableBounds nodeBounds = graph.getNodeLayout(node);
						// Records the top-left corner right after this group's own layout. Any
						// later move of the group is measured against this corner.
						nodeOffsets.set(node, new Point2D.Double(nodeBounds.getX(), nodeBounds.getY()));

						// restore the original end nodes of rerouted edges
						adjustEdgeBends(containment);
					}
        }
      }

			// The root level uses the core layouter. Without a core layouter only the nested
			// groups are laid out, and nothing is shifted.
			LayouterKeys nodeLayouter = getNodeLayouter(null);

			orderer.layoutGroup(containment.getRoot());
      if(nodeLayouter != null){
        deadline.isExpired();
  			assignPortsForEdges(containment);
        // if applicable copy group member coordinates before routing.
        if(useCoordinates){
          layoutSubtree(containment.getRoot(), containment);
        }

	  		// mark the group nodes and their children
	  		markGroupEdges(containment);
	  		// route and post processing
 				nodeLayouter.doLayout(graph);
				// clear indicators
				clearMarkers();
				adjustEdgeBends(containment);
      }
      // The editor is disposed before shiftSubtree moves nodes.
      orderer.flush();
      // shift the final group back to where it originated from
		  if (nodeLayouter != null) {
    		// Root children are not moved. Only nested content catches up with the moves of its
    		// enclosing groups.
    		shiftSubtree(containment, containment.getRoot(), 0, 0);
      }

			graph.disposeEdgeMap(processedEdges);
			processedEdges = null;

			// restore the port candidate and port constraint providers
			applyPortConstraints();

			// restore the recorded port positions
			applyRecordedPositions();
			// restore corresponding markers
      restoreMarkers();
			// free candidate map
      if (portCandidateSets == null) {
				graph.removeDataProvider(PortCandidateSet.DP_KEY);
			}

      // reset edges between different groups whose end points left their nodes
      resetEdgePaths(graph, collectCrossGroupEdges(groupIds));

      if (nodeLayouters != null) {
				graph.addDataProvider(groupNodeLayouterKey, nodeLayouters);
			}

			// dispose temporary maps
			graph.disposeNodeMap(nodePositions);
			graph.disposeNodeMap(portCounts);
			graph.disposeNodeMap(nodeSlotLists);
			graph.disposeNodeMap(portGroups);
			graph.disposeNodeMap(groupIds);
      graph.disposeNodeMap(nodePorts);
      graph.disposeNodeMap(nodeOffsets);
      nodeOffsets = null;
    	containment.dispose();

    }else{
      LayouterKeys coreLayouter = getChild();
      if(coreLayouter != null){
        coreLayouter.doLayout(graph);
      }
    }
  }

  private EdgeList collectCrossGroupEdges(DataMap groupIds) {
    EdgeList edges = new EdgeList();
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
      Edge edge = ec.edge();
      // Group ids are compared by identity. Nodes directly in the root share the root id with the
      // content of groups that have no layouter.
      if (groupIds.get(edge.source()) != groupIds.get(edge.target())){
        edges.add(edge);
      }
    }
    return edges;
  }

  protected void resetEdgePaths(LayoutGraph graph, EdgeList edges) {
    for(EdgeCursor ec = edges.edges(); ec.ok(); ec.next()){
      Edge edge = ec.edge();
      MutableBounds srcBounds = graph.getNodeLayout(edge.source());
      MutableBounds tgtBounds = graph.getNodeLayout(edge.target());
      // A cross-group edge keeps its route only while both end points still lie on or in their
      // nodes. Otherwise its path is reset.
      if(!(isNearBounds(srcBounds, graph.getSourcePoint(edge)) &&
          isNearBounds(tgtBounds, graph.getTargetPoint(edge)))){
        EdgeRouteUtils.resetEdge(graph, edge);
      }
    }
  }

  private final static double boundsTolerance = 0.1;

  /**
   * The tests are strict but widened by boundsTolerance. Example: x = 10 and width 20 accept x
   * greater than 9.9 and less than 30.1, so a port exactly on the border passes.
   */
  private static boolean isNearBounds(MutableBounds b, Point2 p){
    return
      (b.getX()-boundsTolerance < p.x) &&
      ((b.getX()+b.getWidth()+boundsTolerance) > p.x) &&
      (b.getY()-boundsTolerance < p.y) &&
      ((b.getY()+b.getHeight()+boundsTolerance) > p.y);
  }

	/**
	 * Moves the children of root by (shiftX, shiftY) together with the edges that belong to them.
	 * A nested group with a recorded corner moves its own content by how far it has moved since
	 * that content was laid out.
	 */
	private void shiftSubtree(ContainmentMap containment, Node root, double shiftX, double shiftY) {
		for(ListCell cell = containment.getChildren(root).lastCell(); cell != null; cell = cell.previous()){
			Node node = (Node)cell.getValue();
			MutableBounds bounds = graph.getNodeLayout(node);
			bounds.setLocation(bounds.getX() + shiftX, bounds.getY() + shiftY);
			// shift edges

			// first the mutually connected inside the group
			for(EdgeCursor ec = node.edges(); ec.ok(); ec.next()){
  			Edge edge = ec.edge();
  			// need to shift only if not already shifted
  			if (!processedEdges.getBool(edge)){
  				Node other = edge.opposite(node);
  				// Edges to a sibling, or to a node represented at the parent level, move with this
  				// node.
  				if (
            containment.getParent(other) == root ||
  					containment.getRepresentative(other, containment.getParent(node)) != null) {
  					shiftEdgeBend(edge, shiftX, shiftY);
  					processedEdges.setBool(edge, true);
  				}
  			}
      }

			if (isLayoutable(node, containment)){
				// from the perspective of this group itself
				// now the incoming connections
				for(EdgeCursor ec = containment.getEdgesGoingIn(node).edges(); ec.ok(); ec.next()){
          Edge edge = ec.edge();
  				if (!processedEdges.getBool(edge)){
						Node source = edge.source();
						Node target = edge.target();
	 					// An edge crossing this group's border moves only when neither end is
	 					// represented at the other end's parent level.
	 					if (containment.getRepresentative(source, containment.getParent(target))==null &&
							containment.getRepresentative(target, containment.getParent(source))==null){
							shiftEdgeBend(edge, shiftX, shiftY);
							processedEdges.setBool(edge, true);
	 					}
	 				}
        }

        // then the outgoing connections
				for(EdgeCursor ec = containment.getEdgesGoingOut(node).edges(); ec.ok(); ec.next()){
  				Edge edge = ec.edge();
		 			if (!processedEdges.getBool(edge)){
						Node source = edge.source();
						Node target = edge.target();
						if (containment.getRepresentative(source, containment.getParent(target))==null &&
							containment.getRepresentative(target, containment.getParent(source))==null){
							shiftEdgeBend(edge, shiftX, shiftY);
							processedEdges.setBool(edge, true);
						}
					}
        }

        // recurse in node
       	Point2D.Double offset = (Point2D.Double)nodeOffsets.get(node);
				if (offset == null){
					shiftSubtree(containment, node, shiftX, shiftY);
          if(ContainmentMap.controlFlag){
          	shiftSubtree(containment, node, bounds.getX()- offset.x, bounds.getY()- offset.y);
          }
        }else{
					// At this point bounds already hold the shifted corner. Example: recorded
					// corner (100,50) and current corner (130,40) move the content by (30,-10).
					shiftSubtree(containment, node, bounds.getX()- offset.x, bounds.getY()- offset.y);
        }

        // reset the offset entry
				nodeOffsets.set(node, null);
			}
		}
  }

  private void shiftEdgeBend(Edge edge, double shiftX, double shiftY){
    LayoutPath path = graph.getEdgeLayout(edge);
    for(int i = 0; i < path.pointCount(); i++){
      Point2 point = path.getPoint(i);
      path.setPoint(i, point.x + shiftX, point.y + shiftY);
    }
  }

  public GroupBoundsProvider getLabeler() {
    return labeler;
  }

  public void setLabeler(GroupBoundsProvider labeler) {
    this.labeler = labeler;
  }

  private void copyNodePositions(){
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
      Node node = nc.node();
      nodePositions.set(node, graph.getCenter(node));
    }
  }

  /**
   * The saved providers are put back by restoreMarkers after all layouts.
   */
  private void saveMarkers(){
    // save existing group markers
		savedPortMarkers = graph.getDataProvider(GroupingKeys.groupKey);
		portOrders = graph.getDataProvider(GroupingKeys.nodeIdKey);
		savedPortFlags = graph.getDataProvider(GroupingKeys.parentNodeIdKey);

		graph.removeDataProvider(GroupingKeys.groupKey);
		graph.removeDataProvider(GroupingKeys.nodeIdKey);
		graph.removeDataProvider(GroupingKeys.parentNodeIdKey);
  }

  /**
   * Runs after each layouter call, so the next group starts without stale markers.
   */
  private void clearMarkers(){
    // clear markers
    if(graph.getDataProvider(GroupingKeys.groupKey) != null){
		  graph.removeDataProvider(GroupingKeys.groupKey);
		  graph.removeDataProvider(GroupingKeys.nodeIdKey);
		  graph.removeDataProvider(GroupingKeys.parentNodeIdKey);
    }
  }

	/**
	 * The current layouter handles groups without a layouter of their own inline. These providers
	 * mark such groups and map their children to the group's id from the saved node id provider.
	 * If there is no such group, no providers are added.
	 */
	private void markGroupEdges(ContainmentMap containment) {
		NodeMap groupMarks = Maps.createNodeMap();
		NodeMap edgeGroups = Maps.createNodeMap();

    boolean found = false;
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
			Node n = nc.node();
			if (isLayoutable(n, containment) && !hasNodeLayouter(n)) {
        // a group node
        found = true;
        // mark the group node
        groupMarks.setBool(n, true);
        // map all its children to the id of the group
        for(NodeCursor nc2 = containment.getChildren(n).nodes();
            nc2.ok(); nc2.next()){
          edgeGroups.set(nc2.node(), portOrders.get(n));
        }
      }
		}

    if(found){
		  graph.addDataProvider(GroupingKeys.groupKey, groupMarks);
		  graph.addDataProvider(GroupingKeys.parentNodeIdKey, edgeGroups);
		  // Node ids are read through the saved provider.
		  graph.addDataProvider(GroupingKeys.nodeIdKey, new AbstractDataReader() {
			  public Object get(Object dataHolder) {
				  return portOrders.get(dataHolder);
			  }
      });
    }

  }

  private void restoreMarkers(){
		graph.addDataProvider(GroupingKeys.groupKey, savedPortMarkers);
		graph.addDataProvider(GroupingKeys.nodeIdKey, portOrders);
		graph.addDataProvider(GroupingKeys.parentNodeIdKey, savedPortFlags);
  }

	// map rerouted edges to their original end nodes
	private Map sourceNodes;
	private Map targetNodes;
	private Map savedSourcePoints;
	private Map savedTargetPoints;

	// port constraints
	private DataMap leftGroupKey;  // source port constraint
	private DataMap rightGroupKey; // target port constraint

	// saved port candidate providers
	private DataMap sourcePortOffsetKey;
	private DataMap targetPortOffsetKey;

	// saved group marker provider
	private DataMap savedPortMarkers;

	// saved node id provider
	private DataMap portOrders;

	// saved parent node id provider
	private DataMap savedPortFlags;

	// copies of the port candidates of the edge ends
	private EdgeSet sourceEdgeSlots;
	private EdgeSet targetEdgeSlots;

	// port candidates of the edge ends
	private EdgeSet sourceEdgePorts;
	private EdgeSet targetEdgePorts;

	// number of ports per node, initially its degree
	private NodeMap portCounts;

	// created port slots per node
	private NodeMap nodeSlotLists;

  // maps nodes to port candidates for that node
	private NodeMap portGroups;

  // grouping layout mapping nodes to their corresponding layouter algorithm
	private DataMap nodeLayouters;

  // whether the original node positions are restored before a group is laid out
  private boolean useCoordinates = false;

  // whether all group nodes are laid out, not only those with children
  private boolean includeUnconnected = true;

  // whether port points are created for edge ends without port candidates
	private boolean defaultPorts = false;

  // whether port constraints are replaced by port candidates
  private boolean usePorts = true;

  // the graph
	private LayoutGraph graph;

	// stores the node locations after their group has been laid out
	private NodeMap nodeOffsets;
	// stores the original node centers
	private NodeMap nodePositions;

	/** Edges whose bends were already shifted with their group in this run. */
	private EdgeSet processedEdges;
  // provider that is used to compute a new group node size and location
  // based on its content.
  private GroupBoundsProvider labeler;
  // maps nodes to their side ports
	private NodeMap nodePorts;

	/**
	 * Holds the last slots created for each side of one node. getAllSlots skips sides that are
	 * unset.
	 */
	static class NodePortSlots {
		Config northPorts = null;
		Config southPorts = null;
		Config westPorts  = null;
		Config eastPorts  = null;

		public Config getAllSlots(){
			Config slots = new Config();
			if (northPorts != null){ slots.addAll(northPorts);}
			if (southPorts != null){ slots.addAll(southPorts);}
			if (westPorts != null){ slots.addAll(westPorts);}
			if (eastPorts != null){ slots.addAll(eastPorts);}
			return slots;
		}
	}

	/**
	 * Holds the border points recorded for each side, relative to the node center. assignPortSides
	 * fills them, and they serve as the overlap reference when slots are created.
	 */
	static class SidePorts {
    Config northPorts = new Config();
    Config southPorts = new Config();
    Config westPorts = new Config();
    Config eastPorts = new Config();
  }

	// creates the port candidate collections of all edges
	private void setupPorts(){
		// Copies of the candidates go to sourceEdgeSlots and targetEdgeSlots, because
		// assignPortsForEdges overwrites the entries in sourceEdgePorts and targetEdgePorts for
		// rerouted edges.
		sourceEdgeSlots = graph.createEdgeMap();
		targetEdgeSlots = graph.createEdgeMap();

		sourceEdgePorts = graph.createEdgeMap();
		targetEdgePorts = graph.createEdgeMap();

		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
			Edge edge = ec.edge();
      Collection sourceSides = GroupingUtils.copySideCollection(graph, edge, true);
			if (usePorts){
        sourceSides = GroupingUtils.collectSides(graph, edge, sourceSides, true);
      }
      Collection targetSides = GroupingUtils.copySideCollection(graph, edge, false);
			if (usePorts){
        targetSides = GroupingUtils.collectSides(graph, edge, targetSides, false);
      }

      // do port balancing
			if (edge.isSelfLoop()){
				// Self loops get empty lists in place of null or empty ones, so balanceSides
				// always receives two collections.
				if (sourceSides == null || sourceSides.isEmpty()) {
            sourceSides = new ArrayList(1);
        }
				if (targetSides == null || targetSides.isEmpty()){
            targetSides = new ArrayList(1);
          }
				GroupingUtils.balanceSides(graph, edge, sourceSides, targetSides);
			}

      sourceEdgePorts.set(edge, sourceSides);
			targetEdgePorts.set(edge, targetSides);

      if(sourceSides != null){
        sourceEdgeSlots.set(edge, new Config(sourceSides));
      }

			if(targetSides != null){
        targetEdgeSlots.set(edge, new Config(targetSides));
      }
    }

		graph.addDataProvider(PortConstraint2.SOURCE_CANDIDATES_KEY, sourceEdgePorts);
		graph.addDataProvider(PortConstraint2.TARGET_CANDIDATES_KEY, targetEdgePorts);

		// With usePorts the candidates replace the port constraints. The removed providers are
		// re-added in applyPortConstraints.
		if (leftGroupKey != null){
			if (usePorts) {
        graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      }
    }

		if (rightGroupKey != null){
			if (usePorts){
        graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      }
		}
	}

	/**
	 * Puts back the candidate providers captured by initMaps, or removes the ones setupPorts
	 * installed when none existed, then disposes the temporary edge maps.
	 */
	private void applyPortConstraints(){
		if (sourcePortOffsetKey != null){
			graph.addDataProvider(PortConstraint2.SOURCE_CANDIDATES_KEY, sourcePortOffsetKey);
      if(ContainmentMap.controlFlag){
			  graph.removeDataProvider(PortConstraint2.SOURCE_CANDIDATES_KEY);
      }
		} else {
			graph.removeDataProvider(PortConstraint2.SOURCE_CANDIDATES_KEY);
		}

    graph.disposeEdgeMap(sourceEdgePorts);

    if (targetPortOffsetKey != null){
			graph.addDataProvider(PortConstraint2.TARGET_CANDIDATES_KEY, targetPortOffsetKey);
      if(ContainmentMap.controlFlag){
			  graph.removeDataProvider(PortConstraint2.TARGET_CANDIDATES_KEY);
      }
		} else {
			graph.removeDataProvider(PortConstraint2.TARGET_CANDIDATES_KEY);
		}

    graph.disposeEdgeMap(targetEdgePorts);

		if ((leftGroupKey != null) && usePorts){
			graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, leftGroupKey);
		}

		if ((rightGroupKey != null) && usePorts){
			graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, rightGroupKey);
		}

    graph.disposeEdgeMap(sourceEdgeSlots);
		graph.disposeEdgeMap(targetEdgeSlots);
	}

	// records the port positions of all edges with flagged port constraints
	private void recordPortPositions(){
		// Only ends with a fixed constraint are recorded, as points relative to their node.
		// applyRecordedPositions writes them back after all layouts.
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
			Edge edge = ec.edge();
			// record positions of flagged ports to
			// restore them after layout in applyRecordedPositions
			if ((leftGroupKey != null) && isFlagged(edge, leftGroupKey)){
				savedSourcePoints.put(edge, graph.getSourcePortOffset(edge));
			}

			if ((rightGroupKey != null) && isFlagged(edge, rightGroupKey)){
				savedTargetPoints.put(edge, graph.getTargetPortOffset(edge));
			}
		}
	}

	private void applyRecordedPositions(){
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
			Edge edge = ec.edge();
			// set captured positions as port positions
			Point2 sourcePort = (Point2)savedSourcePoints.get(edge);
			// The point is written only when it differs from the current one.
			if (sourcePort != null && graph.getSourcePortOffset(edge).compareTo(sourcePort) != 0){
				graph.setPortOffset(edge, sourcePort);
			}
			Point2 targetPort = (Point2)savedTargetPoints.get(edge);
			if (targetPort != null && graph.getTargetPortOffset(edge).compareTo(targetPort) != 0) {
				graph.setTargetPortOffset(edge, targetPort);
			}
		}
	}

	/**
	 * Must run before recordPortPositions and setupPorts, which read the providers captured here.
	 */
	private void initMaps(){
		sourceNodes = new HashMap();
		targetNodes = new HashMap();
		savedSourcePoints = new HashMap();
		savedTargetPoints = new HashMap();

    leftGroupKey = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		rightGroupKey = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);

		sourcePortOffsetKey = graph.getDataProvider(PortConstraint2.SOURCE_CANDIDATES_KEY);
		targetPortOffsetKey = graph.getDataProvider(PortConstraint2.TARGET_CANDIDATES_KEY);
	}

	// the offset is relative to the
  // corresponding node center
	private Config makePortPoints(PortConstraint2 pc, Point2 offset, Edge edge, boolean source){
		// A fixed constraint gives a single candidate at its own position plus offset. Otherwise
		// each allowed direction adds a row of side slots: 1 north, 2 south, 8 west, 4 east.
		Config points = new Config();
		if (pc.isFixed()){
		  points.add(
        PortConstraint2.createWithCost(
          pc.getX() + offset.x,
          pc.getY() + offset.y,
          pc.getDirection(),
          pc.getCost()));
		  return points;
		}

	  Node node = source ? edge.source() : edge.target();
    SidePorts sides = (SidePorts)nodePorts.get(node);

    if(pc.isInDirection(1)){
      points.addAll(createNorthPorts(edge, source, offset, pc.getCost(), sides.northPorts));
    }
    if(pc.isInDirection(2)){
      points.addAll(createSouthPorts(edge, source, offset, pc.getCost(), sides.southPorts));
    }
    if(pc.isInDirection(8)){
      points.addAll(createWestPorts(edge, source, offset, pc.getCost(), sides.westPorts));
    }
    if(pc.isInDirection(4)){
      points.addAll(createEastPorts(edge, source, offset, pc.getCost(), sides.eastPorts));
    }
		return points;
	}

	/**
	 * A null result tells the caller to reserve one more evenly spread port on the group node.
	 * With defaultPorts, an end without candidates gets slots on all sides instead. A node that is
	 * neither end of the edge gets null.
	 */
	private Config getSlotsForEnd(Node node, Edge edge, Point2 offset){
		if (edge.target() == node){
	    Config slots = (Config)targetEdgeSlots.get(edge);
			if (slots == null || slots.isEmpty()) {
        if(defaultPorts){
				  return createAllPorts(edge, false, offset, unitWeight);
        }else{
          return null;
        }
      }else{
  			Config points = new Config();
  			for(NodeIterator ni = slots.cursor(); ni.ok(); ni.next()){
  				PortConstraint2 pc = (PortConstraint2)ni.current();
  				points.appendAll(makePortPoints(pc, offset, edge, false));
        }
  			return points;
      }
		}else if(edge.source() == node){
			Config slots = (Config)sourceEdgeSlots.get(edge);
			if (slots == null || slots.isEmpty()) {
        if(defaultPorts){
				  return createAllPorts(edge, true, offset, unitWeight);
        }else{
          return null;
        }
      }else{
  		  Config points = new Config();
	  		for(NodeIterator ni = slots.cursor(); ni.ok(); ni.next()){
		  		PortConstraint2 pc = (PortConstraint2)ni.current();
			  	points.appendAll(makePortPoints(pc, offset, edge, true));
        }

  			return points;
      }
		}else{
			return null;
    }
	}

  private static Point2 subtractPoints(Point2 p1, Point2 p2){
    return new Point2(p1.getX() - p2.getX(), p1.getY() - p2.getY());
  }

  /**
   * Records where the path first leaves the rectangle as a point relative to the rectangle center,
   * in the list of the side that is crossed. These points later add the bend penalty to nearby
   * slots.
   */
  private void assignPortSides(Rectangle2 r, PointPath path, SidePorts sides){
    int i = 0;
    Segment segment = path.segmentAt(i);
    // The loop stops at the first segment with an end outside r. If every segment stays inside,
    // the last segment is used.
    for(;i < path.size() - 1; segment = path.segmentAt(++i)){
      if(!r.contains(segment.getStart()) || !r.contains(segment.getEnd())){
        break;
      }
    }

    // if there is no segment at all we bail out here.
    if(segment == null){
      return;
    }

    // the start point of the first segment that leaves the bounds
    Point2 knownPoint = segment.getStart();

    Point2 topLeft = r.getLocation();
    Point2 center =
      new Point2(topLeft.getX() + r.getWidth()*0.5, topLeft.getY() + r.getHeight()*0.5);

    // if the point is contained in the input rectangle we need to identify
    // the side of the rectangle that is cut by the segment.
    if(r.contains(knownPoint)){
      // Borders are tested in the order top, bottom, left, right, so a segment through a corner
      // counts as north. Example: r at (0,0) with size 40x20 has center (20,10). A segment from
      // (30,10) to (30,-10) crosses the top at (30,0) and records (10,-10) as a north point.
      Point2 intersection;
      // check for an intersection with the top border first
      if((intersection = Segment.intersection(
        segment,
        new Segment(
          topLeft,
          new Point2(topLeft.x + r.getWidth(), topLeft.y)))) != null){
        sides.northPorts.add(subtractPoints(intersection, center));
        return;
      // now the bottom border
      }else if((intersection = Segment.intersection(
        segment,
        new Segment(
          new Point2(topLeft.x, topLeft.y + r.getHeight()),
          new Point2(topLeft.x + r.getWidth(), topLeft.y + r.getHeight())))) != null){
        sides.southPorts.add(subtractPoints(intersection, center));
        return;
      // now the left border
      }else if((intersection = Segment.intersection(
        segment,
        new Segment(
          new Point2(topLeft.x, topLeft.y),
          new Point2(topLeft.x, topLeft.y + r.getHeight())))) != null){
        sides.westPorts.add(subtractPoints(intersection, center));
        return;
      // now the right border
      }else if((intersection = Segment.intersection(
        segment,
        new Segment(
          new Point2(topLeft.x + r.getWidth(), topLeft.y),
          new Point2(topLeft.x + r.getWidth(), topLeft.y + r.getHeight())))) != null){
        sides.eastPorts.add(subtractPoints(intersection, center));
        return;
      }
    }

    // if no intersection was found or the point is not contained in the
    // bounds we derive the side from the point position
    if(knownPoint.getY() <= topLeft.getY()){
      // A point on or beyond a border goes to that side, and north and south are tested before
      // west and east. A point strictly inside r with no crossing records nothing.
      sides.northPorts.add(subtractPoints(knownPoint, center));
      return;
    }
    if(knownPoint.getY() >= topLeft.getY() + r.getHeight()){
      sides.southPorts.add(subtractPoints(knownPoint, center));
      return;
    }
    if(knownPoint.getX() <= topLeft.getX()){
      sides.westPorts.add(subtractPoints(knownPoint, center));
      return;
    }
    if(knownPoint.getX() >= topLeft.getX() + r.getWidth()){
      sides.eastPorts.add(subtractPoints(knownPoint, center));
    }
  }

  private void assignEdgePorts(Edge edge, boolean source, PointPath path){
    // take the node
    Node node = source ? edge.source() : edge.target();
    // query its port sets
    SidePorts sides = (SidePorts)nodePorts.get(node);
    // get the node bounds for layout coordinates
    Rectangle2 nodeBounds = graph.getBounds(node);

    // The side logic walks from the start of the path, so target ends reverse the path to begin at
    // the target node.
    if (!source){
      path = path.reversed();
    }
    // and assign them
    assignPortSides(nodeBounds, path, sides);
  }

  /**
   * The half-width of the band in which a slot counts as overlapping a recorded point.
   */
  private final static double overlapMargin = 2.0;

  // tells whether both values lie within the overlap margin
  private boolean isClose(double value, double reference){
    // Both bounds are strict, so 10 and 12 are not close, while 10 and 11.9 are.
    return ((value + overlapMargin) > reference) && ((value - overlapMargin) < reference);
  }

  private Config createNorthPorts(Edge edge, boolean source, Point2 center, double weight, Config pcs){
    // captured port sets
    NodePortSlots slots = (NodePortSlots)(source ? nodeSlotLists.get(edge.source()) : nodeSlotLists.get(edge.target()));

    Config pss = new Config();

    // The count comes from portCounts, which starts at the node degree. A count of 0 is even and
    // becomes 1, so at least one slot is always created.
    int portNumber = 1;
    // avoid to use even numbers because this would lead to ambiguous weights!
    // they should be set to the next higher uneven number.
    portNumber = source ?
      ((portNumber = portCounts.getInt(edge.source())) % 2 == 0 ?
          portNumber+1 :
          portNumber) :
      ((portNumber = portCounts.getInt(edge.target())) % 2 == 0 ?
          portNumber+1 :
          portNumber);

    NodeSize nodeSize = source ?
      graph.getSize(edge.source()) :
      graph.getSize(edge.target());

    NodeIterator ni = pcs.cursor();
    double min = ni.ok() ? ((Point2)ni.current()).getX() : Double.MAX_VALUE;
    double elm = nodeSize.getHeight()/2d;

    double xborder = nodeSize.getWidth()/2d;
    double step = nodeSize.getWidth()/(portNumber+1);

    // Slots are spread evenly along the top border, relative to the node center. Example: width 60
    // and 4 ports give 5 slots with step 10, at x = -20, -10, 0, 10, 20. Here off is 2, so only
    // the middle slot keeps the base weight and every other slot costs one unit more.
    for(int i = 0, off = (portNumber-1)/2; i < portNumber; i++){
      double newA = -xborder + step*(i+1);
      // The cursor over the recorded north points only moves forward as newA grows, so it finds
      // the nearest point only when those points are in ascending x order. An empty set leaves min
      // at Double.MAX_VALUE, and then no slot gets the bend penalty.
      while(newA > (min + overlapMargin)){
        ni.next();
        min = ni.ok() ? ((Point2)ni.current()).getX() : Double.MAX_VALUE;
      }

      double currentWeight = weight;

      if(i != off){
        currentWeight += unitWeight;
      }

      // A slot within the overlap margin of a point where a routed edge already left the node
      // costs bendPenalty more. Example: a recorded point at x = 9 makes the slot at x = 10 cost
      // base + 1 + 10.
      if(isClose(newA, min)){
        currentWeight += bendPenalty;
      }

      pss.add(
        PortConstraint2.createWithCost(
          newA + center.x,
          -elm + center.y,
          1,
          currentWeight));
    }

    // Only the latest slots created for this node and side are kept, so getAllSlots returns what
    // the most recent calls produced.
    if(slots != null){
      slots.northPorts = pss;
    }

    return pss;
  }

  private Config createSouthPorts(Edge edge, boolean source, Point2 center, double weight, Config pcs){
    // captured port sets
    NodePortSlots slots =
      (NodePortSlots)(source ? nodeSlotLists.get(edge.source()) : nodeSlotLists.get(edge.target()));

    Config pss = new Config();

    int portNumber = 1;
    // avoid to use even numbers because this would lead to ambiguous weights!
    // they should be set to the next higher uneven number.
    portNumber = source ?
      ((portNumber = portCounts.getInt(edge.source())) % 2 == 0 ?
          portNumber+1 :
          portNumber) :
      ((portNumber = portCounts.getInt(edge.target())) % 2 == 0 ?
          portNumber+1 :
          portNumber);

    NodeSize size =
      source ? graph.getSize(edge.source()) : graph.getSize(edge.target());

    NodeIterator ni = pcs.cursor();
    double min = ni.ok() ? ((Point2)ni.current()).getX() : Double.MAX_VALUE;
    double elm = size.getHeight()/2d;
    double xborder = size.getWidth()/2d;
    double step = size.getWidth()/(portNumber+1);

    for(int i = 0, off = (portNumber-1)/2; i < portNumber; i++){
      double newA = -xborder + step*(i+1);
      while(newA > (min + overlapMargin)){
        ni.next();
        min = ni.ok() ? ((Point2)ni.current()).getX() : Double.MAX_VALUE;
      }

      double currentWeight = weight;

      if(i != off){
        currentWeight += unitWeight;
      }

      if(isClose(newA, min)){
        currentWeight += bendPenalty;
      }

      pss.add(
        PortConstraint2.createWithCost(
          newA + center.x,
          elm + center.y,
          2,
          currentWeight));
    }

    if(slots != null){
      slots.southPorts = pss;
    }

    return pss;
  }

  private Config createWestPorts(Edge edge, boolean source, Point2 center, double weight, Config pcs){
    // captured port sets
    NodePortSlots slots =
      (NodePortSlots)(source ? nodeSlotLists.get(edge.source()) : nodeSlotLists.get(edge.target()));

    Config pss = new Config();

    int portNumber = 1;
    // avoid to use even numbers because this would lead to ambiguous weights!
    // they should be set to the next higher uneven number.
    portNumber = source ?
      ((portNumber = portCounts.getInt(edge.source())) % 2 == 0 ?
          portNumber+1 :
          portNumber) :
      ((portNumber = portCounts.getInt(edge.target())) % 2 == 0 ?
          portNumber+1 :
          portNumber);

    NodeSize nodeSize =
      source ? graph.getSize(edge.source()) : graph.getSize(edge.target());

    NodeIterator ni = pcs.cursor();
    double min = ni.ok() ? ((Point2)ni.current()).getY() : Double.MAX_VALUE;
    double elm = nodeSize.getHeight()/2d;
    // On the west side the x position is half the width, and the slots step down the height
    // starting from -height/2.
    double yborder = nodeSize.getWidth()/2d;
    double step = nodeSize.getHeight()/(portNumber+1);

    for(int i = 0, off = (portNumber-1)/2; i < portNumber; i++){
      double newA = -elm + step*(i+1);
      while(newA > (min + overlapMargin)){
        ni.next();
        min = ni.ok() ? ((Point2)ni.current()).getY() : Double.MAX_VALUE;
      }

      double currentWeight = weight;

      if(i != off){
        currentWeight += unitWeight;
      }

      if(isClose(newA, min)){
        currentWeight += bendPenalty;
      }

      pss.add(
        PortConstraint2.createWithCost(
          -yborder + center.x,
          newA + center.y,
          8,
          currentWeight));
    }

    if(slots != null){
      slots.westPorts = pss;
    }

    return pss;
  }

  private Config createEastPorts(Edge edge, boolean source, Point2 center, double weight, Config pcs){
    // captured port sets
    NodePortSlots slots =
      (NodePortSlots)(source ? nodeSlotLists.get(edge.source()) : nodeSlotLists.get(edge.target()));

    Config pss = new Config();

    int portNumber = 1;
    // avoid to use even numbers because this would lead to ambiguous weights!
    // they should be set to the next higher uneven number.
    portNumber = source ?
      ((portNumber = portCounts.getInt(edge.source())) % 2 == 0 ?
          portNumber+1 :
          portNumber) :
      ((portNumber = portCounts.getInt(edge.target())) % 2 == 0 ?
          portNumber+1 :
          portNumber);

    NodeSize nodeSize =
      source ? graph.getSize(edge.source()) : graph.getSize(edge.target());

    NodeIterator ni = pcs.cursor();
    double min = ni.ok() ? ((Point2)ni.current()).getY() : Double.MAX_VALUE;
    double elm = nodeSize.getHeight()/2d;
    double yborder = nodeSize.getWidth()/2d;
    double step = nodeSize.getHeight()/(portNumber+1);

    for(int i = 0, off = (portNumber-1)/2; i < portNumber; i++){
      // This mirrors the west side at +width/2, with direction 4.
      double newA = -elm + step*(i+1);
      while(newA > (min + overlapMargin)){
        ni.next();
        min = ni.ok() ? ((Point2)ni.current()).getY() : Double.MAX_VALUE;
      }

      double currentWeight = weight;

      if(i != off){
        currentWeight += unitWeight;
      }

      if(isClose(newA, min)){
        currentWeight += bendPenalty;
      }

      pss.add(
        PortConstraint2.createWithCost(
          yborder + center.x,
          newA + center.y,
          4,
          currentWeight));
    }

    if(slots != null){
      slots.eastPorts = pss;
    }

    return pss;
  }

	// creates port points on all sides of the given edge end and
	// returns all slots recorded for the corresponding node
	private Config createAllPorts(Edge edge, boolean source, Point2 center, double weight){
		Node node = source ? edge.source() : edge.target();

    // retrieve portsets
    SidePorts sides = (SidePorts)nodePorts.get(node);

    // compute portsets
		createNorthPorts(edge, source, center, weight, sides.northPorts);
		createSouthPorts(edge, source, center, weight, sides.southPorts);
    createWestPorts(edge, source, center, weight, sides.westPorts);
		createEastPorts(edge, source, center, weight, sides.eastPorts);

    // retrieve the slots recorded for the node
    NodePortSlots slots = source ?
			(NodePortSlots)nodeSlotLists.get(edge.source()) :
			(NodePortSlots)nodeSlotLists.get(edge.target());

		// This returns the slots of every side just created for this node, not only those of this
		// edge. It is null only when the node has no slot record.
		return slots == null ? null : slots.getAllSlots();
	}

	// creates evenly distributed port candidates on all sides of the node
	private PortCandidateSet createNodePorts(Node node, int portNumber){
		PortCandidateSet pcs = new PortCandidateSet();

    // Zero ports yields an empty set, and the node size is never read.
    if (portNumber == 0){
			return pcs;
		}

		NodeSize nodeSize = graph.getSize(node);

    // avoid to use even numbers because this would lead to ambiguous weights!
		// they should be set to the next higher uneven number.
		if (portNumber % 2 == 0){
			portNumber++;
		}

		double elm = nodeSize.getHeight()/2d;
		double xborder = nodeSize.getWidth()/2d;

		double step = nodeSize.getWidth()/(portNumber+1);

		for(int i = 0; i < portNumber; i++){
			double newA = -xborder + step*(i+1);
			// north ports
			pcs.addCandidate(
        PortConstraint2.create(
          newA, -elm, 1));
			// south ports
			pcs.addCandidate(
        PortConstraint2.create(
          newA, elm, 2));
		}

		elm = nodeSize.getWidth()/2d;
		double yborder = nodeSize.getHeight()/2d;

		step = nodeSize.getHeight()/(portNumber+1);

		for(int i = 0; i < portNumber; i++){
			double newA = -yborder + step*(i+1);
			// western
			pcs.addCandidate(
        PortConstraint2.create(
          -elm, newA, 8));
			// eastern
			pcs.addCandidate(
        PortConstraint2.create(
          elm, newA, 4));
		}

		return pcs;
	}

	// walks the edges leading into or out of each group, reroutes them
	// to the group node and assigns port candidates to the group that
	// correspond to the original end points of these edges
	private void assignPortsForEdges(ContainmentMap cm){
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
			Node node = nc.node();
			Config list = new Config();
    	// a group node
			if (!isLayoutable(node, cm) || !hasNodeLayouter(node)) {
				continue;
      }
			Point2 groupCentre = graph.getCenter(node);

      // portNumber stores the number of ports of this node
      int portNumber = node.degree();

			// edges entering the group
  		for(EdgeCursor c = cm.getEdgesGoingIn(node).edges(); c.ok(); c.next()){
	  		Edge edge = c.edge();

  			if (edge.target() != node){

					Point2 other2 = graph.getCenter(edge.target());
					// This is the offset of the inner end node from the group center. Candidates
					// for that end are shifted by it, so they are expressed relative to the group
					// node.
					Point2 offset = new Point2(other2.x - groupCentre.x,
						                         other2.y - groupCentre.y);

					// A visible far end is used directly. Otherwise the edge is rerouted only when
					// the far end's representative at the group's parent level is visible.
					if (edge.source().getGraph() != null){

						// The original target is kept so adjustEdgeBends can reattach the edge to
						// it.
						targetNodes.put(edge, edge.target());

  					Point2 bend = graph.getTargetPoint(edge);

						Point2 offset2 = sumOffsets(cm, edge.target(), node);

						Config slots = getSlotsForEnd(edge.target(), edge, Point2.add(offset2, offset));

						if (slots != null){
							targetEdgePorts.set(edge, slots);
							list.addAll(slots);
            }else{
							// no candidates available, reserve an additional port
							portNumber++;
            }

						// reroute the edge to the group node
						reconnectEdge(edge, edge.source(), node);

						// The end point moves by the offsets that nested groups between the inner
						// node and this group have accumulated since their own layout.
						graph.setTargetPoint(edge, new Point2(bend.x+offset2.x, bend.y+offset2.y));

						if (edge.getGraph() == null){
							// reconnectEdge hides an edge again if it had to reinsert it, so here
							// the edge is made visible for this level.
							graph.reInsertEdge(edge);
    				}

					// check whether the source lies in a group
					// on some inner level
					}else{
						Node support = cm.getRepresentative(edge.source(), cm.getParent(node));
						if (support != null && support.getGraph() != null){

							targetNodes.put(edge, edge.target());

  						Point2 bend = graph.getTargetPoint(edge);

							Point2 offset2 = sumOffsets(cm, edge.target(), node);

							Config slots = getSlotsForEnd(edge.target(), edge, Point2.add(offset2, offset));

							if (slots != null){
								targetEdgePorts.set(edge, slots);
								list.addAll(slots);
              }else{
								// no candidates available, reserve an additional port
								portNumber++;
              }

							// reroute the edge to the group node
							reconnectEdge(edge, edge.source(), node);

							graph.setTargetPoint(edge, new Point2(bend.x+offset2.x, bend.y+offset2.y));
            }
          }
        }
      }

			// edges leaving the group
  		for(EdgeCursor c = cm.getEdgesGoingOut(node).edges(); c.ok(); c.next()){
	  		Edge edge = c.edge();

				if (edge.source() != node){
					Point2 other2 = graph.getCenter(edge.source());
					Point2 offset = new Point2(other2.x - groupCentre.x,
						                         other2.y - groupCentre.y);

          if (edge.target().getGraph() != null){

						sourceNodes.put(edge, edge.source());

  					Point2 bend = graph.getSourcePoint(edge);

						Point2 offset2 = sumOffsets(cm, edge.source(), node);

						Config slots = getSlotsForEnd(edge.source(), edge, Point2.add(offset2, offset));

						if (slots != null){
							sourceEdgePorts.set(edge, slots);
							list.addAll(slots);
            }else{
							// no candidates available, reserve an additional port
							portNumber++;
            }

						// reroute the edge to the group node
						reconnectEdge(edge, node, edge.target());

						graph.setSourcePoint(edge, new Point2(bend.x+offset2.x, bend.y+offset2.y));
						if (edge.getGraph() == null){
							graph.reInsertEdge(edge);
    				}

					// check whether the target lies in a group
					// on some inner level
					}else{
						Node support = cm.getRepresentative(edge.target(), cm.getParent(node));
						if ((support != null) && (support.getGraph() != null)) {

							sourceNodes.put(edge, edge.source());
  						Point2 bend = graph.getSourcePoint(edge);

							Point2 offset2 = sumOffsets(cm, edge.source(), node);

							Config slots = getSlotsForEnd(edge.source(), edge, Point2.add(offset2, offset));
							if (slots != null) {
								sourceEdgePorts.set(edge, slots);
								list.addAll(slots);
              }else{
								// no candidates available, reserve an additional port
								portNumber++;
              }
							// inner nodes may change positions while being laid out
							reconnectEdge(edge, node, edge.target());
							graph.setSourcePoint(edge, new Point2(bend.x + offset2.x, bend.y + offset2.y));
            }
          }
        }
      }

      // When any end supplied candidates, the group gets evenly spread ports for its degree plus
      // the reserved ports, followed by the collected candidates. Example: degree 3 with one
      // reserved end gives 4, which is rounded up to 5 slots per side.
      if (!list.isEmpty()){
				PortCandidateSet pcs = createNodePorts(node, portNumber);

				for(NodeIterator ni = list.cursor(); ni.ok(); ni.next()){
					PortConstraint2 pc = (PortConstraint2)ni.current();
					pcs.addCandidate(pc);
        }

        // store pcs in node group
				portGroups.set(node, pcs);
      }
    }
	}

	// changes the end nodes of the edge to newSource and newTarget
	private void reconnectEdge(Edge edge, Node newSource, Node newTarget){
    // temporarily reinsert hidden elements
		boolean ss = false, st = false, se = false;

		// changeEdge needs the edge and its old and new ends in the graph. Anything that was hidden is
		// reinserted first and hidden again afterwards, so visibility ends up unchanged.
		Node source = edge.source();
		Node target = edge.target();

    // ensure that source and target are part of the graph
		if (source.getGraph() == null){
			graph.reInsertNode(source);
			ss = true;
		}

    if (target.getGraph() == null){
			graph.reInsertNode(target);
			st = true;
		}

		boolean ns = false, nt = false;
		if (newSource.getGraph() == null){
			graph.reInsertNode(newSource);
			ns = true;
		}
		if (newTarget.getGraph() == null){
			graph.reInsertNode(newTarget);
			nt = true;
		}

		if (edge.getGraph() == null){
			graph.reInsertEdge(edge);
			se = true;
		}

    // change the end nodes
		graph.changeEdge(edge, newSource, newTarget);
		if (se){
			graph.removeEdge(edge);
			se = false;
		}
		if (ns){
			graph.removeNode(newSource);
		}
		if (nt){
			graph.removeNode(newTarget);
		}

    // hide the reinserted elements again
    if (se){
			graph.removeEdge(edge);
		}

    if (ss){
			graph.removeNode(source);
		}

    if (st){
			graph.removeNode(target);
		}
	}

	// moves all points of the path by the negated offset
	private static PointPath translatePath(PointPath path, Point2 offset){
		// A null offset yields an unchanged copy. Example: offset (5,-2) maps (10,10) to (5,12).
		if (offset == null){
      offset = new Point2(0, 0);
    }

		Point2[] points = new Point2[path.size()];

		int i = 0;
		for(PointIterator pi = path.pointIterator(); pi.ok(); pi.next()){
			Point2 p = pi.currentPoint();
			points[i++] = new Point2(p.x - offset.x, p.y - offset.y);
    }

		return new PointPath(points);
	}

	// restores the original end nodes of rerouted edges and
	// records the port sides of all edges
	private void adjustEdgeBends(ContainmentMap cm){
		// Works on a copy, because reconnecting and removing edges would disturb a cursor over the
		// live edge set.
		EdgeList edges = new EdgeList(graph.edges());

		// source ends
		for(EdgeCursor cursor = edges.edges(); cursor.ok(); cursor.next()){
			Edge edge = cursor.edge();
			Node node = (Node)sourceNodes.get(edge);
			if (node != null){
				Point2 bend = graph.getSourcePoint(edge);

				// This is the offset accumulated from the original end node up to, but excluding,
				// the current end's parent. It is taken off the path and the end point before the
				// edge returns to its original node.
				Point2 offset = sumOffsets(cm, node, cm.getParent(edge.source()));

				PointPath path = graph.getEdgePath(edge);
				path = translatePath(path, offset);

				reconnectEdge(edge, node, edge.target());

				graph.setSourcePoint(edge, new Point2(bend.x - offset.x, bend.y - offset.y));

				assignEdgePorts(edge, true, path);

        // Restored edges are removed from the graph again.
        if (edge.getGraph() != null){
          graph.removeEdge(edge);
        }
			}else{
				// Ends that were not rerouted still record their port side.
				PointPath path = graph.getEdgePath(edge);
				path = translatePath(path, null);
				assignEdgePorts(edge, true, path);
      }
    }

		// target ends
		for(EdgeCursor cursor = edges.edges(); cursor.ok(); cursor.next()){
			Edge edge = cursor.edge();
			Node node = (Node)targetNodes.get(edge);
  		if (node != null){
				Point2 bend = graph.getTargetPoint(edge);
				Point2 offset = sumOffsets(cm, node, cm.getParent(edge.target()));

				PointPath path = graph.getEdgePath(edge);
				path = translatePath(path, offset);

		  	reconnectEdge(edge, edge.source(), node);

			  graph.setTargetPoint(edge, new Point2(bend.x-offset.x, bend.y-offset.y));
				// add target ports
  			assignEdgePorts(edge, false, path);

        if (edge.getGraph() != null){
		  		graph.removeEdge(edge);
        }
			}else{
  			PointPath path = graph.getEdgePath(edge);
				path = translatePath(path, null);
			  assignEdgePorts(edge, false, path);
      }
    }
	}

  private boolean isFlagged(Edge edge, DataMap map){
    ArrowEnd end = (ArrowEnd)map.get(edge);
		if (end != null){
			return end.isFixed();
    }

		return false;
	}

  // retrieves the offset of the
  // coordinates from their original position
	private Point2 getNodeOffset(Node node){
		// The offset is zero when no corner was recorded or the entry has been cleared.
		Point2 offset = null;
		MutableBounds bounds = graph.getNodeLayout(node);

		if (nodeOffsets != null){
			Point2D.Double point = (Point2D.Double)nodeOffsets.get(node);
			if (point != null){
				offset = new Point2(bounds.getX()-point.x, bounds.getY()-point.y);
      }
		}

    return offset == null ? new Point2() : offset;
	}

	// sums the offsets of the ancestors of node up to, but excluding, terminator
	private Point2 sumOffsets(ContainmentMap cm, Node node, Node terminator){
		// Example: a parent offset of (3,0) and a grandparent offset of (0,4), with the terminator
		// above them, sum to (3,4). The result is zero once nodeOffsets has been set to null at
		// the end of doLayout.
		Point2 offset = new Point2();
		if (nodeOffsets != null){
			for(Node current = cm.getParent(node); current != null && current != terminator; current = cm.getParent(current)){
				offset = Point2.add(offset, getNodeOffset(current));
      }
		}

    return offset;
	}

	/**
	 * A layouter implementation that does nothing.
	 */
	private static class NoOpLayouter implements LayouterKeys {
		public boolean canLayout(LayoutGraph graph) {
			return true;
		}
		public void doLayout(LayoutGraph graph) {
		}
	}

	/**
	 * Helper class that selects the nodes of the group
	 * that is currently laid out.
	 */
	class NodeOrderer {
    private ContainmentMap layoutContext;

    // editor used to select the nodes of the current group
    private GraphEditor orderer;

		NodeOrderer(Graph g, ContainmentMap cm){
      this.layoutContext = cm;
      this.orderer = new GraphEditor(g);
		}

		/**
		 * Selects the children of root plus the content of nested groups without a layouter, which
		 * is the set the layouter handles at this level.
		 */
		public void layoutGroup(Node root){
			orderer.reset();

			if ((root == null) || RecursiveGroupLayouter.this.hasNodeLayouter(root)){

				NodeList prios = new NodeList();

  			NodeList queue = new NodeList(layoutContext.getChildren(root));
        while(!queue.isEmpty()){
			  	Node node = queue.popNode();
			  	prios.add(node);

  				// descend into groups without a layouter of their own
  				if (isLayoutable(node, layoutContext) &&
              !RecursiveGroupLayouter.this.hasNodeLayouter(node)){
            queue.addAll(layoutContext.getChildren(node));
			  	}
        }

    	  orderer.selectNodes(prios, true);

			}else{
				orderer.selectNode(root, false);
      }
    }

		public void flush(){
			orderer.dispose();
		}
	}
}
