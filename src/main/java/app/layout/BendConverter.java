package app.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.geometry.Point2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.cursor.AbstractDataReader;

/**
 * This class is a utility which replaces all edge bends by temporary dummy nodes
 * and their associated edges until the delegating core layout algorithm is finished.
 * <p>
 * This enables ordinary node layout algorithms to directly route the graph edges.
 * </p>
 * <p>
 * By default, the data registered under the node group key is adjusted so that the
 * temporary nodes and edges use the data of their original edge. This can be en/disabled by
 * {@link BendConverter#setNodeGroupEnabled(boolean)}.
 * </p>
 *
 * @see BendConverter#setNodeGroupEnabled(boolean)
 */
public class BendConverter implements ChainedLayouter {
	/**
	 * {@code Data} key to specify the scope of the conversion.
	 * <p>
	 * Associates a data provider that determines which edges
	 * should be converted, i.e. have their bends replaced by subnodes until
	 * the delegating layouter is done.
	 * </p>
	 */
	public static final Object SCOPE_KEY = "y.layout.BendConverter#SCOPE_DPKEY";

	private LayouterKeys delegate;
	private double bendSize;

	/**
	 * Data registered before the conversion, kept here and restored unchanged by mergeBends.
	 */
	private DataMap sourcePortConstraints;
	private DataMap targetPortConstraints;
	private DataMap targetGroupIds;
	private DataMap sourceGroupIds;
	private DataMap nodeGroups;

	/**
	 * Maps each temporary edge to the original edge it replaces; filled by splitBends and cleared
	 * by mergeBends.
	 */
	private Map bendOwners;
	/**
	 * Maps each converted original edge to its chain of bend nodes in path order.
	 */
	private Map edgeChains;
	private boolean nodeGroupEnabled;
	private boolean portConstraintsEnabled;
	private boolean groupIdsEnabled;
	Object nodeGroupKey;

	/**
	 * Creates a bend converter with a bend size of 1 and no core layout algorithm.
	 */
	public BendConverter() {
		this(1);
	}

	/**
	 * Creates a bend converter with the given bend size and no core layout algorithm.
	 *
	 * @param bendSize The size to use for the subnodes that represent the bends
	 * @throws IllegalArgumentException if {@code bendSize < 0.0}
	 */
	public BendConverter(double bendSize) {
		// A size of 0 is allowed and gives point-sized bend nodes.
		if (bendSize < 0.0){
					throw new IllegalArgumentException("Size must be non-negative");

		}

		this.bendSize = bendSize;
		this.nodeGroupEnabled = true;
		this.portConstraintsEnabled = true;
		this.groupIdsEnabled = true;
		this.nodeGroupKey = LayouterKeys.SELECTED_EDGES_KEY;
	}

	public boolean canLayout(LayoutGraph graph) {
		// Without a child nothing is converted, so any graph is accepted.
		return delegate == null || delegate.canLayout(graph);
	}

	public void doLayout(LayoutGraph graph) {
		// Without a child no bends are converted and the graph is left unchanged.
		if (delegate != null) {
			// splitBends and mergeBends share state held in fields, so nested or concurrent runs
			// on one instance would overwrite each other's maps.
			splitBends(graph);
			delegate.doLayout(graph);
			mergeBends(graph);
		}
	}

	/**
	 * Called by {@link BendConverter#doLayout(LayoutGraph graph) doLayout} to replace
	 * all bends with node/edge pairs on the specified graph.
	 */
	protected void splitBends(LayoutGraph graph) {
		this.edgeChains = new HashMap();
		this.bendOwners = new HashMap();
		DataMap scope = graph.getDataMap(SCOPE_KEY);
		EdgeCursor ec = graph.getEdgeCursor();
		while (ec.ok()) {
			Edge e = ec.edge();
			// Without scope data every edge is in scope; edges without bends are never converted.
			if (scope == null || scope.getBoolean(e)) {
				LayoutPath path = graph.getLabelLayout(e);
				if (path.getPointCount() > 0) {
					NodeList chain = new NodeList();
					edgeChains.put(e, chain);
					Node last = e.source();
					for (int i = 0; i < path.getPointCount(); i++) {
						Point2 bend = path.getPoint(i);
						// Each bend becomes a bendSize square centered on the bend; for example,
						// size 1 at (10,20) gives a box starting at (9.5,19.5).
						Node bn = graph.createNode();
						MutableBounds bounds = graph.getNodeLayout(bn);
						chain.add(bn);
						bounds.setSize(bendSize, bendSize);
						bounds.setLocation(bend.x - bendSize * .5, bend.y - bendSize * .5);
						// The chain runs source, bend nodes in path order, then target, and every
						// new edge records e as its owner.
						Edge be = graph.createEdge(last, bn);
						bendOwners.put(be, e);
						last = bn;
					}
					Edge be0 = graph.createEdge(last, e.target());
					bendOwners.put(be0, e);
					graph.getLabelLayout(be0).removePoint(path.getLastPoint());
					graph.getLabelLayout(chain.firstNode().firstInEdge()).addPoint(path.getFirstPoint());
					// The hook runs while e is still in the graph.
					onBendChainCreated(graph, e, chain);
					graph.removeEdge(e);
				}
			}
			ec.next();
		}

		// Each registered map is replaced by a reader. Edges not in bendOwners get their own
		// value; temporary edges get their owner's value.
		sourcePortConstraints = graph.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		if (sourcePortConstraints != null && isPortConstraintsEnabled()) {
			AbstractDataReader sources = new AbstractDataReader() {

				public Object get(Object dataHolder) {
					Object owner = bendOwners.get(dataHolder);
					if (owner == null) {
						return sourcePortConstraints.get(dataHolder);
					}
					// A temporary edge gets the owner's value only when isSourceEndFree holds, and
					// null otherwise.
					if(isSourceEndFree((Edge) dataHolder, bendOwners)) {
						return sourcePortConstraints.get(owner);
					}
					return null;
				}
			};
			graph.setDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
					sources);
		}
		targetPortConstraints = graph.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		if (targetPortConstraints != null && isPortConstraintsEnabled()) {
			AbstractDataReader targets = new AbstractDataReader() {
				public Object get(Object dataHolder) {
					Object owner = bendOwners.get(dataHolder);
					if (owner == null) {
						return targetPortConstraints.get(dataHolder);
					}

					if (isTargetEndFree((Edge) dataHolder, bendOwners)) {
						return targetPortConstraints.get(owner);
					}
					return null;
				}
			};
			graph.setDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
					targets);
		}
		sourceGroupIds = graph.getDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
		if (sourceGroupIds != null && isGroupIdsEnabled()) {
			AbstractDataReader sources = new AbstractDataReader() {
				public Object get(Object dataHolder) {
					Object owner = bendOwners.get(dataHolder);
					if (owner == null) {
						return sourceGroupIds.get(dataHolder);
					}
					if (isSourceEndFree((Edge) dataHolder, bendOwners)) {
						return sourceGroupIds.get(owner);
					}
					return null;
				}
			};
			graph.setDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY,
					sources);
		}
		targetGroupIds = graph.getDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY);
		if (targetGroupIds != null && isGroupIdsEnabled()) {
			AbstractDataReader targets = new AbstractDataReader() {
				public Object get(Object dataHolder) {
					Object owner = bendOwners.get(dataHolder);
					if (owner == null) {
						return targetGroupIds.get(dataHolder);
					}
					if (isTargetEndFree((Edge) dataHolder, bendOwners)) {
						return targetGroupIds.get(owner);
					}
					return null;
				}
			};
			graph.setDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY,
					targets);
		}
		this.nodeGroups = graph.getDataMap(getNodeGroupKey());
		// Temporary edges report their owner's boolean; other elements report their own.
		if (nodeGroups != null && isNodeGroupEnabled()) {
			AbstractDataReader nodes = new AbstractDataReader() {

				public boolean getBoolean(Object dataHolder) {
					Object owner = bendOwners.get(dataHolder);
					return owner != null
							? nodeGroups.getBoolean(owner)
							: nodeGroups.getBoolean(dataHolder);
				}
			};
			graph.setDataMap(getNodeGroupKey(), nodes);
		}
	}

	/**
	 * Called by {@link BendConverter#doLayout( LayoutGraph graph) doLayout} to
	 * restore all bends that have been replaced on the specified graph.
	 */
	protected void mergeBends(LayoutGraph graph) {
		for (Iterator it = edgeChains.entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			Edge e = (Edge) en.getKey();
			graph.reInsertEdge(e);
			graph.getLabelLayout(e).reset();
			LayoutPath epath = graph.getLabelLayout(e);
			NodeList chain = (NodeList) en.getValue();
			// New bend list: the points of the first chain edge, then for each bend node its box
			// center followed by the points of its outgoing edge.
			Config bends = new Config();
			Node left = chain.firstNode();
			Node right = chain.lastNode();
			// The chain's end edges and their end points are read before any bend node is removed.
			Edge first = left.firstInEdge();
			Edge last = right.firstOutEdge();
			Point2 fixLeft = graph.getLabelLayout(last).getLastPoint();
			Point2 fixRight = graph.getLabelLayout(first).getFirstPoint();
			bends.addAll(graph.getLabelCollection(first));
			NodeCursor nc = chain.nodes();
			while (nc.ok()) {
				Node bn = nc.node();
				MutableBounds bounds = graph.getNodeLayout(bn);
				bends.add(new Point2(bounds.getX() + bounds.getWidth() * .5,
						bounds.getY() + bounds.getHeight() * .5));
				bends.addAll(graph.getLabelCollection(bn.firstOutEdge()));
				graph.removeNode(bn);
				nc.next();
			}
			epath.addPoint(fixRight);
			epath.removePoint(fixLeft);
			graph.setBendsFromList(e, bends);
		}
		// Each key is cleared first and re-registered only if it held data before splitBends, so
		// keys that were empty stay empty.
		Object key = getNodeGroupKey();
		graph.removeDataMap(key);
		if (nodeGroups != null) {
			graph.setDataMap(key, nodeGroups);
		}
		nodeGroups = null;

		graph.removeDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		if (sourcePortConstraints != null) {
			graph.setDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortConstraints);
		}
		sourcePortConstraints = null;
		graph.removeDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		if (targetPortConstraints != null) {
			graph.setDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortConstraints);
		}
		targetPortConstraints = null;
		graph.removeDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
		if (sourceGroupIds != null) {
			graph.setDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY, sourceGroupIds);
		}
		sourceGroupIds = null;
		graph.removeDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY);
		if (targetGroupIds != null) {
			graph.setDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY, targetGroupIds);
		}
		targetGroupIds = null;
		// Fields are reset so the next run starts from fresh maps.
		bendOwners = null;
		edgeChains = null;
	}

	private boolean isSourceEndFree(Edge e, Map chains) {
		return e.source() == ((Edge) chains.get(e)).source();
	}

  private boolean isTargetEndFree(Edge e, Map chains) {
    return e.target() == ((Edge) chains.get(e)).target();
  }

	public LayouterKeys getChild() {
		return delegate;
	}

	/**
	 * Specifies the core layout algorithm.
	 * <p>
	 * This is the algorithm that will be run after the bends have been converted.
	 * </p>
	 */
	public void addChild(LayouterKeys coreLayouter) {
		this.delegate = coreLayouter;
	}

	/**
	 * Test whether identifiers for source and target groups will be adjusted during the layout.
	 *
	 * @return whether identifiers for source and target groups will be adjusted during the layout
	 * @see BendConverter#setGroupIdsEnabled(boolean)
	 */
	public boolean isGroupIdsEnabled() {
		return groupIdsEnabled;
	}

	/**
	 * Specifies whether identifiers for source and target groups shall be adjusted during the
	 * layout. This is enabled by default.
	 *
	 * @param enabled whether identifiers for source and target groups shall be adjusted
	 * during the layout
	 * @see BendConverter#isGroupIdsEnabled()
	 */
	public void setGroupIdsEnabled(boolean enabled) {
		this.groupIdsEnabled = enabled;
	}

	/**
	 * Determines whether port constraints should be adjusted during the layout.
	 *
	 * @return whether port constraints should be adjusted during the layout
	 * @see BendConverter#setPortConstraintsEnabled(boolean)
	 */
	public boolean isPortConstraintsEnabled() {
		return portConstraintsEnabled;
	}

	/**
	 * Specifies whether port constraints should be adjusted during the layout. This is enabled by
	 * default.
	 *
	 * @param enabled whether port constraints should be adjusted during the layout
	 * @see BendConverter#isPortConstraintsEnabled()
	 */
	public void setPortConstraintsEnabled(boolean enabled) {
		this.portConstraintsEnabled = enabled;
	}

	/**
	 * Whether node grouping is adjusted during layout.
	 *
	 * @return <code>true</code> if node grouping is adjusted during layout; <code>false</code> otherwise.
	 */
	public boolean isNodeGroupEnabled() {
		return nodeGroupEnabled;
	}

	/**
	 * Enables or disables the adjustment of node grouping information during the layout.
	 *
	 * @param enabled <code>true</code> to enable the adjustment of node grouping during layout;
	 * <code>false</code> otherwise.
	 */
	public void setNodeGroupEnabled(boolean enabled) {
		this.nodeGroupEnabled = enabled;
	}

	/**
	 * Called after the bends of the given edge have been replaced by the given chain of nodes.
	 */
	protected void onBendChainCreated(LayoutGraph graph, Edge e, NodeList chain) {
	}

	/**
	 * Retrieves the key to the node grouping information.
	 *
	 * @return the key to node grouping information.
	 */
	public Object getNodeGroupKey() {
		return this.nodeGroupKey;
	}

	/**
	 * Specifies the key to node grouping information.
	 *
	 * @param data the key to node grouping information.
	 */
	public void setNodeGroupKey(Object data) {
		// The key must not be null, since it is used to look up and re-register the node group
		// data.
		if (data == null) {
			throw new IllegalArgumentException("null");
		}
		this.nodeGroupKey = data;
	}
}
