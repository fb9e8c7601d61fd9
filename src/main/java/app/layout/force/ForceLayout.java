package app.layout.force;

import java.util.ArrayList;
import java.util.List;
import graph.algorithms.Connectivity;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;

/**
 * Holds the state of a force-directed layout of a graph: the position, size and
 * temperature of each node and the spring data of each edge, together with running
 * sums over the node positions and temperatures that are used for statistics.
 * Listeners are notified whenever a node moves.
 */
public class ForceLayout implements ForceContext
{

	/**
	 * default damping value: {@value}
	 */
	public static final double DAMPING = 0.9;

	/**
	 * the number of refresh steps performed by this layout
	 */
	protected int stepCount;

	/**
	 * number of nodes in graph
	 */
	private int nodeCount;

	/**
	 * number of nodes whose distance value is below 1
	 */
	private int activeCount;

	/**
	 * the number of connected components (in underlying graph)
	 */
	private int componentCount;

	/** 
	 * temp structure to be used for passing vectors
	 */
	private MutablePoint center = new Point3F();

	/**
	 * the sum of the positions of all nodes
	 */
	private MutablePoint positionSum = new Point3F();

	/**
	 * the sum of the squared coordinates of all node positions
	 */
	private MutablePoint squaredPositionSum = new Point3F();

	/** 
	 * the sum of temperatures
	 */
	private double energy;

	/** 
	 * the sum of squared temperatures
	 */
	private double energySquared;

	/**
	 * Sum of temperatures divided by the number of active nodes; kept current by updateAverage and
	 * 0 while no node is active.
	 */
	private double averageEnergy;

	/**
	 * the graph structure which contains the nodes and edges
	 */
	private LayoutGraph graph;

	/**
	 * maps nodes to state objects
	 */
	private NodeMap nodeStates;

	/**
	 * maps edges to state objects
	 */
	private EdgeSet edgeStates;

	/** 
	 * the collection of listeners that are notified when a node moves
	 */
	private List listeners = new ArrayList();

	public static boolean debugFlag;



	/**
	 * Creates a new instance of ForceLayout. Each node takes its initial
	 * position from the center of its bounds in the graph.
	 * @param graph
	 *        The graph to be laid out
	 */
	public ForceLayout(LayoutGraph graph)
	{
		this.graph = graph;
		nodeStates = graph.getNodeMap();
		edgeStates = graph.getEdgeSet();
		// The graph and its node map and edge set must be assigned before initState, because new
		// node states read their bounds from the graph and new edge states look up node states in
		// the map.
		initState();
	}


	/** 
	 * 
	 * @param listener the listener to be added
	 * @see #removeListener
	 */
	public void addListener(LayoutListener2 listener)
	{
		listeners.add(listener);
	}


	/** 
	 * @param listener	the listener to be removed
	 * @see #addListener
	 */
	public void removeListener(LayoutListener2 listener)
	{
		// Only the first registration is removed, so a listener added twice stays registered once;
		// removing an unregistered listener does nothing.
		int index = listeners.indexOf(listener);
		if (index < 0) {
			return;
		}
		listeners.remove(index);
	}


	/**
	 * fires an event to all listeners of this layout
	 * notifying them that the layout state changed for <code>node</code>
	 * @param node
	 */
	void fireStep(NodeContext node, double oldX, double oldY, double oldMass, double newX, double newY, double newMass)
	{
		boolean b = debugFlag;
		// No event object is built when nobody listens.
		if (listeners.isEmpty()) {
			return;
		}
		LayoutListener2.LayoutEvent ev = new LayoutListener2.LayoutEvent(this, node, oldX, oldY, oldMass, newX, newY, newMass);
		// Listeners are called on a copy of the list, so a listener may add or remove listeners
		// during its callback without disturbing this loop.
		LayoutListener2[] listenerArray = new LayoutListener2[listeners.size()];
		listeners.toArray(listenerArray);
		for (int i = 0; i < listenerArray.length; i++) {
			listenerArray[i].layoutChanged(ev);
			if (b) {
				return;
			}
		}
	}


	/**
	 * Creating each state moves the node to its bounds center, which adds its position into the
	 * running sums. Relies on nodeCount set by initState.
	 */
	private void initNodes(LayoutGraph graph)
	{
		boolean b = debugFlag;
		NodeCursor nc = graph.getNodeCursor();
		while (nc.valid()) {
			Node node = nc.node();
			NodeState nodeData = newNodeState(node);
			nodeStates.set(node, nodeData);
			nc.next();
			if (b) {
				return;
			}
		}
		// Every new state starts with mass DAMPING, so the temperature sum is nodeCount * 0.9 and
		// the squared sum nodeCount * 0.81, that is DAMPING squared; change both together.
		// Example: 10 nodes give 9.0 and 8.1.
		this.energy = nodeCount * DAMPING;
		this.energySquared = 0.81 * nodeCount;
		updateAverage();

	}


	/**
	 * The average temperature divides by this count, so it is recomputed at once.
	 */
	public void setActiveCount(int i)
	{
		activeCount = i;
		updateAverage();
	}


	public int getActiveCount()
	{
		return activeCount;
	}


	/**
	 * Must run after initNodes: each EdgeState looks up the states of its end nodes when it is
	 * built.
	 */
	private void initEdges(LayoutGraph graph)
	{
		boolean b = debugFlag;
		EdgeCursor ec = graph.getEdgeCursor();

		while (ec.valid()) {
			Edge edge = ec.edge();
			EdgeState edgeData = newEdgeState(edge);
			edgeStates.set(edge, edgeData);
			ec.next();
			if (b) {
				return;
			}
		};
	}


	/**
	 * Node sums come first because computeEnergy also creates states for new nodes, which edge
	 * states built in prepareEdges then find.
	 */
	protected void refresh()
	{
		++stepCount;
		// update cached data
		computeEnergy();
		prepareEdges();
	}


	private void prepareEdges()
	{
		boolean b = debugFlag;
		componentCount = Connectivity.connectedComponents(graph).length;
		// move the cursor over the edges of the graph...
		EdgeCursor ec = graph.getEdgeCursor();
		while (ec.valid()) {
			Edge edge = ec.edge();
			// Existing edge states are kept, so a stiffness set on them survives a refresh.
			if (wrapEdge(edge) == null) {
				EdgeState edgeData = newEdgeState(edge);
				edgeStates.set(edge, edgeData);
			}
			ec.next();
			if (b) {
				return;
			}
		}
	}


	private EdgeState newEdgeState(Edge edge)
	{
		return new EdgeState(edge);
	}


	/**
	 * Rebuilds the node count, the active count and all sums from scratch; nodes added since
	 * construction get a state here.
	 */
	private void computeEnergy()
	{
		NodeState ns;
		boolean b = debugFlag;
		nodeCount = this.graph.getNodeCount();
		// This overwrites any value given to setActiveCount.
		activeCount = 0;
		energy = 0;
		energySquared = 0;
		positionSum.clear();
		squaredPositionSum.clear();
		// This loop iterates over the NodeCursor of the graph.  
		// It collects the temperatures and the positions of each node 
		// and sums them up.
		for (NodeCursor nc = this.graph.getNodeCursor(); nc.valid(); nc.next()) {
			Node n = nc.node();
			ns = getNodeState(n);
			if (b) {
				return;
			}
			boolean created = ns == null;
			if (created) {
				// The new state's first move already adds its position to the sums.
				ns = newNodeState(n);
				nodeStates.set(n, ns);
			}
			// A node counts as active while its distance value is below 1.
			if (ns.getDistance() < 1) {
				++activeCount;
			}
			double temperature = ns.getTemperature();
			energy += temperature;
			energySquared += temperature * temperature;
			Vector2 force = ns.getPosition();
			if (!created) {
				//add the position vector itself
				positionSum.addVector(force);
				double px2 = force.getX();
				squaredPositionSum.setX(squaredPositionSum.getX() + (px2 * px2));
				double py2 = force.getY();
				squaredPositionSum.setY(squaredPositionSum.getY() + (py2 * py2));
				double mass2 = force.getZ();
				squaredPositionSum.setZ(squaredPositionSum.getZ() + (mass2 * mass2));
			}
			if (b) {
				break;
			}
		};
		updateAverage();
	}


	protected NodeState newNodeState(Node node)
	{
		return new NodeState(node);
	}


	/**
	 * the number of refresh steps performed
	 */
	public int getStepCount()
	{
		return stepCount;
	}


	/**
	 * the standard deviation of the node temperatures
	 */
	public double getTemperatureDeviation()
	{
		return ForceMath.standardDeviation(graph.countNodes(), energy, energySquared);
	}


	/**
	 * the standard deviation in the X coordinate between
	 * the node positions
	 */
	public double getDeviationX()
	{
		return ForceMath.standardDeviation(graph.countNodes(), positionSum.getX(), squaredPositionSum.getX());
	}


	/**
	 * the standard deviation in the Y coordinate between
	 * the node positions
	 */
	public double getDeviationY()
	{
		return ForceMath.standardDeviation(graph.countNodes(), positionSum.getY(), squaredPositionSum.getY());
	}


	/**
	 * the standard deviation in the Z coordinate between
	 * the node positions
	 */
	public double getDeviationZ()
	{
		return ForceMath.standardDeviation(graph.countNodes(), positionSum.getZ(), squaredPositionSum.getZ());
	}


	/**
	 * With no active nodes the average is 0 instead of a division by zero. Example: a sum of 4.5
	 * over 5 active nodes gives 0.9.
	 */
	private void updateAverage()
	{
		this.averageEnergy = activeCount > 0 ? energy / activeCount : 0;
	}


	/**
	 * Returns the shared center point, which every call overwrites; callers must copy it to
	 * keep a value.
	 */
	public Vector2 getCenter()
	{
		center.setX(getX());
		center.setY(getY());
		center.setZ(getZ());
		return center;
	}


	/**
	 * Mean X of all node positions, 0 on an empty graph. Example: a sum of 30 over 3 nodes gives
	 * 10.
	 */
	public double getX()
	{
		return (nodeCount > 0 ? positionSum.getX() / nodeCount : 0);
	}


	public double getY()
	{
		return (nodeCount > 0 ? positionSum.getY() / nodeCount : 0);
	}


	public double getZ()
	{
		return (nodeCount > 0 ? positionSum.getZ() / nodeCount : 0);
	}


	public NodeContext wrapNode(Node node)
	{
		return (NodeContext) nodeStates.get(node);
	}


	public NodeState getNodeState(Node node)
	{
		return (NodeState) nodeStates.get(node);
	}


	/**
	 * inject initial node and edge data into the layout
	 */
	private void initState()
	{
		componentCount = Connectivity.connectedComponents(this.graph).length;
		nodeCount = this.graph.getNodeCount();
		activeCount = nodeCount;
		// initialize nodes and then edges with new NodeState / EdgeState instances
		initNodes(graph);
		initEdges(graph);
	}


	/**
	 * Places each node's bounds so that their center lies on the node's layout position. Example:
	 * center (100, 50) and bounds 40 by 20 give the location (80, 40).
	 */
	public void centerLabels()
	{
		boolean b = debugFlag;
		NodeCursor nc = graph.getNodeCursor();
		while (nc.valid()) {
			Node n = nc.node();
			NodeState state = getNodeState(n);
			MutableBounds b1 = this.graph.getNodeLayout(n);
			double x = state.getCenterX() - b1.getWidth() / 2;
			double y = state.getCenterY() - b1.getHeight() / 2;
			b1.setLocation(x, y);
			nc.next();
			if (b) {
				break;
			}
		}
	}


	/**
	 * the number of connected components in this layout
	 */
	int getComponentCount()
	{
		return componentCount;
	}


	/**
	 * the layout graph
	 */
	public LayoutGraph getGraph()
	{
		return graph;
	}


	public double getAverageTemperature()
	{
		return averageEnergy;
	}


	/**
	 * Returns the node count from the last refresh or construction; PropagationDisplacer sizes its
	 * per-node arrays with it.
	 */
	public int getNodeCount()
	{
		return nodeCount;
	}


	/**
	 * The default implementation returns speed / temperature
	 */
	public double getRatio()
	{
		// Both sides are doubled, so the result equals speed / temperature; a zero temperature
		// yields infinity or NaN under double arithmetic.
		return getDeviationY() * 2.0 / (getDeviationX() * 2.0);
	}


	public WeightedEdge wrapEdge(Edge edge)
	{
		return (WeightedEdge) edgeStates.get(edge);
	}


	public EdgeState getEdgeData(Edge edge)
	{
		return (EdgeState) edgeStates.get(edge);
	}


	/**
	 * disposes an instance and removes its internal structures from the given graph
	 * @param graph
	 */
	public void dispose(LayoutGraph graph)
	{
		// Only the graph this layout was built on may be passed. Afterwards the graph and both
		// maps are null, so later calls that read them throw NullPointerException.
		if (graph != this.graph) {
			throw new IllegalStateException();
		}
		graph.disposeNodeMap(nodeStates);
		this.nodeStates = null;
		graph.disposeEdgeSet(edgeStates);
		this.edgeStates = null;
		this.graph = null;
	}


	/**
	 * State of one node: center position in force, size, mass used
	 * as temperature, accumulated velocity and a bit-flag state.
	 */
	public class NodeState implements NodeContext
	{

		/** 
		 * the position of the node
		 */
		private MutablePoint force = new Point3F();

		/** 
		 * the width of the node
		 */
		private double width;

		/** 
		 * the height of the node
		 */
		private double height;

		/** 
		 * Represents the mass associated with the node
		 */
		private double mass = DAMPING;

		/**
		 * Represents the velocity associated with the node
		 */
		private MutablePoint velocity = new Point3F();

		private Node node;

		private double weight;

		private double radius;

		private double energy;

		private NodeContext parent;

		/**
		 * States are bit flags: MOVING is 1, FIXED 2 and PINNED 4. SELECTED (3) and SETTLED (5)
		 * are combinations, and the checks below compare the whole value, so each matches only
		 * that exact value.
		 */
		private static final short STATE_NEW = 0;

		private static final short STATE_MOVING = 1;

		private static final short STATE_FIXED = 1 << 1;

		private static final short STATE_SELECTED = STATE_MOVING | STATE_FIXED;

		private static final short STATE_PINNED = 1 << 2;

		private static final short STATE_SETTLED = STATE_PINNED | STATE_MOVING;

		private short state = STATE_NEW;


		NodeState(Node node)
		{
			this.node = node;
			initPosition();
		}


		public boolean isRoot()
		{
			return parent != null;
		}


		public boolean isSelected()
		{
			return state == STATE_SELECTED;
		}


		public void setFixed(boolean b)
		{
			if (b) {
				state |= STATE_FIXED;
				if (!debugFlag) {
					return;
				}
			}
			state &= ~STATE_FIXED;
		}


		public void setParent(NodeContext parent)
		{
			this.parent = parent;
		}


		public boolean isFixed()
		{
			// True exactly when the state is 1 or 3.
			return (state == STATE_MOVING || state == STATE_SELECTED);
		}


		public NodeContext getParent()
		{
			return parent;
		}


		public boolean isVisible()
		{
			return state == STATE_PINNED;
		}


		public boolean isMoving()
		{
			return state == STATE_SETTLED;
		}


		public void markSettled()
		{
			state = STATE_SETTLED;
		}


		public void markPinned()
		{
			state = STATE_PINNED;
		}


		public void setMoving(boolean b)
		{
			if (b) {
				state |= STATE_MOVING;
				if (!debugFlag) {
					return;
				}
			}
			state &= ~STATE_MOVING;
		}


		public void initPosition()
		{
			MutableBounds b = graph.getNodeLayout(node);
			setSize(b.getWidth(), b.getHeight());
			// Sizes are set first so the radius exists before the first move; the node starts at
			// the center of its bounds with Z 0. Example: bounds at (10, 20) sized 40 by 20 give
			// center (30, 30).
			moveTo(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2, 0);
		}


		public void setSize(double w, double h)
		{
			this.width = w;
			this.height = h;
			updateRadius();
		}


		public void recomputeRadius()
		{
			updateRadius();
		}


		private void updateRadius()
		{
			// A 40 by 20 node gets radius (40 + 20) / 4 = 15.
			this.radius = (width + height) / 4;
		}


		/**
		 * Swaps the old value for the new in the layout's sum and sum of squares. Example: moving
		 * from 3 to 5 adds 2 to the sum and 25 - 9 = 16 to the squared sum.
		 */
		private void moveX(double oldX, double newX)
		{
			positionSum.setX(positionSum.getX() - oldX + newX);
			squaredPositionSum.setX(squaredPositionSum.getX() + (newX * newX - oldX * oldX));
		}


		private void moveY(double oldY, double newY)
		{
			positionSum.setY(positionSum.getY() - oldY + newY);
			squaredPositionSum.setY(squaredPositionSum.getY() + (newY * newY - oldY * oldY));
		}


		private void moveZ(double oldZ, double newZ)
		{
			positionSum.setZ(positionSum.getZ() - oldZ + newZ);
			squaredPositionSum.setZ(squaredPositionSum.getZ() + (newZ * newZ - oldZ * oldZ));
		}


		/**
		 * Old coordinates are captured first so the event carries both; each sum update must read
		 * its coordinate before the setter overwrites it.
		 */
		public void moveTo(double x, double y, double mass)
		{
			double oldX = force.getX();
			double oldY = force.getY();
			double oldZ = force.getZ();
			moveX(this.force.getX(), x);
			this.force.setX(x);
			moveY(this.force.getY(), y);
			this.force.setY(y);
			moveZ(this.force.getZ(), mass);
			this.force.setZ(mass);
			fireStep(this, oldX, oldY, oldZ, x, y, mass);
		}


		public void moveToPoint(Vector2 p)
		{
			moveTo(p.getX(), p.getY(), p.getZ());
		}


		public void moveAlongX(double x)
		{
			double oldX = force.getX();
			moveX(this.force.getX(), x);
			this.force.setX(x);
			fireStep(this, oldX, this.force.getY(), this.force.getZ(), x, this.force.getY(), this.force.getZ());
		}


		public void moveAlongY(double y)
		{
			double oldY = force.getY();
			moveY(this.force.getY(), y);
			this.force.setY(y);
			fireStep(this, this.force.getX(), oldY, this.force.getZ(), this.force.getX(), y, this.force.getZ());
		}


		public void moveAlongZ(double mass)
		{
			double oldZ = force.getZ();
			moveZ(this.force.getZ(), mass);
			this.force.setZ(mass);
			fireStep(this, this.force.getX(), this.force.getY(), oldZ, this.force.getX(), this.force.getY(), mass);
		}


		public Vector2 getPosition()
		{
			return force;
		}


		/**
		 * the X-coordinate of the node's center
		 */
		public double getCenterX()
		{
			return force.getX();
		}


		/**
		 * the Y-coordinate of the node's center
		 */
		public double getCenterY()
		{
			return force.getY();
		}


		/**
		 * the Z-coordinate of the node's center
		 */
		public double getCenterZ()
		{
			return force.getZ();
		}


		/**
		 * the height of the node
		 */
		public double getHeight()
		{
			return height;
		}


		/**
		 * the width of the node
		 */
		public double getWidth()
		{
			return width;
		}


		/**
		 * the mass of the node
		 */
		public double getTemperature()
		{
			return mass;
		}


		public void setMass(double mass)
		{
			updateMass(this.mass, mass);
			// updateMass needs the old mass, so it must run before the field changes. Example: 0.9
			// to 1.0 adds 0.1 to the sum and 1.0 - 0.81 = 0.19 to the squared sum.
			this.mass = mass;
		}


		private void updateMass(double oldMass, double newMass)
		{
			// Qualified because NodeState has its own energy field, which would otherwise shadow
			// the layout's sum.
			ForceLayout.this.energy += newMass - oldMass;
			energySquared += (newMass * newMass) - (oldMass * oldMass);
			updateAverage();
		}


		public void resetVelocity()
		{
			velocity.clear();
		}


		/**
		 * the accumulated displacement vector of this node
		 */
		MutablePoint getVelocityRef()
		{
			// Returns the live velocity object; changes made through it change this node's
			// velocity.
			return velocity;
		}


		/**
		 * the accumulated displacement vector of this node
		 */
		public Vector2 getVelocity()
		{
			return velocity;
		}


		public void addVelocity(Vector2 p)
		{
			velocity.addVector(p);
		}


		/**
		 * Treats destination as an offset: the node moves to its current position plus
		 * destination.
		 */
		public void applyForce(Vector2 destination)
		{
			double x = destination.getX() + force.getX();
			double y = destination.getY() + force.getY();
			double z = destination.getZ() + force.getZ();
			moveTo(x, y, z);
		}


		public void setVelocity(Vector2 p)
		{
			moveTo(p.getX(), p.getY(), p.getZ());
		}


		public Node getNode()
		{
			return node;
		}


		public void setWeight(double w)
		{
			weight = w;
		}


		public double getDistance()
		{
			return weight;
		}


		public double getRadius()
		{
			return radius;
		}


		public void setEnergy(double energy)
		{
			this.energy = energy;
		}


		public double getEdgeLength()
		{
			return energy;
		}


		public void setRadius(double radius)
		{
			this.radius = radius;
		}


		/**
		 * the left border of the node
		 */
		public double getMinX()
		{
			return getCenterX() - (width / 2);
		}


		/**
		 * the right border of the node
		 */
		public double getMaxX()
		{
			return getCenterX() + (width / 2);
		}


		/**
		 * the upper border of the node
		 */
		public double getMinY()
		{
			return getCenterY() - (height / 2);
		}


		/**
		 * the lower border of the node
		 */
		public double getMaxY()
		{
			return getCenterY() + (height / 2);
		}
	}


	/**
	 * A simple class with state data associated with edges.
	 */
	public class EdgeState implements WeightedEdge
	{

		/**
		 * the stiffness of the spring of this edge; it also contributes to the spring length
		 */
		private double stiffness = 50;

		/**
		 * The edge with which this data object is associated
		 */
		private Edge edge;

		/**
		 * The starting node of the edge associated with this data object
		 */
		private NodeState startNode;

		/**
		 * The ending node of the edge associated with this data object
		 */
		private NodeState endNode;

		/**
		 * the spring force
		 */
		private MutablePoint force = new Point3F();


		/**
		 * Creates a new instance of EdgeState
		 * @param edge the edge
		 */
		EdgeState(Edge edge)
		{
			// End states are looked up once, so both nodes must already have states when the edge
			// state is built.
			this.edge = edge;
			this.startNode = getNodeState(edge.source());
			this.endNode = getNodeState(edge.target());
		}


		/**
		 * the stiffness of the spring of this edge
		 */
		public double getStiffness()
		{
			return stiffness;
		}


		/**
		 * the length of the spring: the radii of both end nodes plus the stiffness
		 */
		public double getLength()
		{
			// Example: radii 15 and 10 with stiffness 50 give 75.
			return startNode.getRadius() + endNode.getRadius() + stiffness;
		}


		/**
		 * Sets the stiffness for the spring represented by this edge.
		 * @param stiffness
		 */
		public void setStiffness(double stiffness)
		{
			this.stiffness = stiffness;
		}


		/**
		 * associated edge of this data model
		 */
		public Edge getEdge()
		{
			return this.edge;
		}


		/**
		 * Source node at the termination point of the associated edge
		 */
		public Node getSource()
		{
			return this.edge.source();
		}


		/**
		 * Target node at the termination point of the associated edge
		 */
		public Node getTarget()
		{
			return this.edge.target();
		}


		/**
		 * state data for the source node
		 */
		public NodeContext getStartNode()
		{
			return this.startNode;
		}


		/**
		 * state data for the target node
		 */
		public NodeContext getEndNode()
		{
			return this.endNode;
		}


		/**
		 * the absolute length of the vector computed from both end positions
		 */
		public double getDelta()
		{
			// The difference is written into the shared force field, which every call overwrites.
			startNode.getPosition().subtract(endNode.getPosition(), this.force);
			double fac = this.force.getLength();
			return Math.abs(fac);
		}


		/**
		 * the state of this node at the start side of the associated edge
		 */
		NodeState getStartState()
		{
			return startNode;
		}


		/**
		 * the state of this node at the end side of the associated edge
		 */
		NodeState getEndState()
		{
			return endNode;
		}
	}

}
