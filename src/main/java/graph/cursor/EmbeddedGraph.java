package graph.cursor;

import java.util.ArrayList;
import java.util.List;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeList;

/**
 * A graph with a combinatorial embedding in the plane. Every edge has a reverse edge that runs
 * the other way, and the order of the out-edges of each node is their cyclic order around the
 * node. The faces ({@link Bend}s) follow from that order: the edge after e in its face is the
 * out-edge that follows the reverse of e around the target of e.
 *
 * <p>Edges created as reverses are marked reversed; the others can be marked forward. One face
 * can be chosen as the outer face.</p>
 */
public class EmbeddedGraph {

	private final Graph graph;
	private EdgeSet reverse;
	private EdgeSet faceOf;
	private EdgeSet reversed;
	private EdgeSet forward;
	private EdgeSet inserted;
	private EdgeSet stubs;
	private Config faces = new Config();
	private Bend outerFace;
	private final EdgeList pending = new EdgeList();
	private final EdgeList hidden = new EdgeList();
	private final List listeners = new ArrayList();

	public EmbeddedGraph(Graph graph) {
		this.graph = graph;
		reverse = graph.createEdgeMap();
		faceOf = graph.createEdgeMap();
		reversed = graph.createEdgeMap();
		forward = graph.createEdgeMap();
		inserted = graph.createEdgeMap();
		stubs = graph.createEdgeMap();
	}

	public Graph getGraph() {
		return graph;
	}

	/** Same as {@link #getGraph()}. */
	public Graph graph() {
		return graph;
	}

	// ----------------------------------------------------
	// reverse edges
	// ----------------------------------------------------

	/**
	 * Returns the reverse of the edge, or null if it has none.
	 */
	public Edge getReverse(Edge e) {
		return (Edge) reverse.get(e);
	}

	/** Same as {@link #getReverse(Edge)}. */
	public Edge getReverseEdge(Edge e) {
		return getReverse(e);
	}

	/** Same as {@link #getReverse(Edge)}. */
	public Edge reverseOf(Edge e) {
		return getReverse(e);
	}

	/** Same as {@link #getReverse(Edge)}. */
	public Edge opposite(Object e) {
		return getReverse((Edge) e);
	}

	/**
	 * Makes the two edges each other's reverse.
	 */
	public void setReverse(Edge e1, Edge e2) {
		reverse.set(e1, e2);
		reverse.set(e2, e1);
	}

	/**
	 * Creates the reverse of the edge, unless it has one, and returns the reverse. The new edge
	 * is marked reversed and goes to the end of the out-edges of its source.
	 */
	public Edge createReverse(Edge e) {
		Edge r = getReverse(e);
		if (r == null) {
			r = graph.createEdge(e.target(), e.source());
			setReverse(e, r);
			reversed.setBool(r, true);
		}
		return r;
	}

	/**
	 * Notes the edge for {@link #completeReversal()}, which gives it a reverse.
	 */
	public void addReversedEdge(Edge e) {
		pending.add(e);
	}

	/**
	 * Creates the reverses of the edges noted by {@link #addReversedEdge(Edge)} and computes the
	 * faces.
	 */
	public void completeReversal() {
		while (!pending.isEmpty()) {
			createReverse(pending.popEdge());
		}
		calcFaces();
	}

	// ----------------------------------------------------
	// edge marks
	// ----------------------------------------------------

	public boolean isReversed(Edge e) {
		return reversed.getBool(e);
	}

	public void markReversed(Edge e) {
		reversed.setBool(e, true);
		forward.setBool(e, false);
	}

	/**
	 * Marks the edge as running in the direction of the edge it stands for.
	 */
	public void markForward(Edge e) {
		forward.setBool(e, true);
		reversed.setBool(e, false);
	}

	/** Same as {@link #markForward(Edge)}. */
	public void select(Edge e) {
		markForward(e);
	}

	/**
	 * Whether the edge was marked forward.
	 */
	public boolean isSelected(Edge e) {
		return forward.getBool(e);
	}

	/**
	 * Returns what the embedding knows of the edge, for {@link #isSkipped(Object)}.
	 */
	public Object edgeInfo(Edge e) {
		return Boolean.valueOf(isReversed(e));
	}

	/**
	 * Whether the edge described by the info, see {@link #edgeInfo(Edge)}, is a reverse edge that
	 * walks over the graph skip.
	 */
	public boolean isSkipped(Object info) {
		return Boolean.TRUE.equals(info);
	}

	/**
	 * Marks the edge as inserted by an augmentation.
	 */
	public void setInserted(Edge e) {
		inserted.setBool(e, true);
	}

	/** Same as {@link #setInserted(Edge)}. */
	public void registerEdge(Edge e) {
		setInserted(e);
	}

	/**
	 * Records that the edge was replaced by the given edges, its stubs, which run in its place from
	 * its source to its target, and tells the listeners.
	 */
	public void setStubs(Edge e, EdgeList parts) {
		stubs.set(e, parts);
		Edge[] changed = parts.toEdgeArray();
		for (int i = 0; i < listeners.size(); i++) {
			((EdgeListener) listeners.get(i)).updateEdgeFlags(e, changed);
		}
	}

	/**
	 * Returns a cursor over the edges that replaced the edge, see {@link #setStubs(Edge, EdgeList)};
	 * empty if it was not replaced.
	 */
	public EdgeCursor getStubs(Edge e) {
		EdgeList parts = (EdgeList) stubs.get(e);
		return parts != null ? parts.edges() : new EdgeList().edges();
	}

	// ----------------------------------------------------
	// faces
	// ----------------------------------------------------

	/**
	 * Returns the edge that follows e in its face: the out-edge after the reverse of e around the
	 * target of e, wrapping around. Null if e has no reverse.
	 */
	public Edge getNextEdge(Edge e) {
		Edge r = getReverse(e);
		if (r == null) {
			return null;
		}
		Edge n = r.nextOutEdge();
		return n != null ? n : r.source().firstOutEdge();
	}

	/**
	 * Computes the faces from the cyclic order of the out-edges. Edges without a reverse belong to
	 * no face.
	 */
	public void calcFaces() {
		faces.clear();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			faceOf.set(ec.edge(), null);
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge start = ec.edge();
			if (faceOf.get(start) != null || getReverse(start) == null) {
				continue;
			}
			Bend face = new Bend();
			Edge e = start;
			do {
				face.edges.add(e);
				faceOf.set(e, face);
				e = getNextEdge(e);
			} while (e != null && e != start && faceOf.get(e) == null);
			faces.add(face);
		}
		if (outerFace != null && !faces.contains(outerFace)) {
			outerFace = null;
		}
	}

	/** Same as {@link #calcFaces()}. */
	public void computeBends() {
		calcFaces();
	}

	/** Same as {@link #calcFaces()}. */
	public void rebuildFaces() {
		calcFaces();
	}

	/** Same as {@link #calcFaces()}. */
	public void update() {
		calcFaces();
	}

	/**
	 * Returns a cursor over the faces.
	 */
	public KeyCursor faces() {
		return new CursorWrapper(faces);
	}

	/** Same as {@link #faces()}. */
	public KeyCursor keyCursor() {
		return faces();
	}

	/** Same as {@link #faces()}. */
	public KeyCursor keys() {
		return faces();
	}

	/** Same as {@link #faces()}. */
	public KeyCursor bends() {
		return faces();
	}

	/** Same as {@link #faces()}. */
	public KeyCursor getFaceCursor() {
		return faces();
	}

	/**
	 * Returns the face the edge belongs to.
	 */
	public Bend getBend(Edge e) {
		return (Bend) faceOf.get(e);
	}

	/** Same as {@link #getBend(Edge)}. */
	public Bend bend(Edge e) {
		return getBend(e);
	}

	/** Same as {@link #getBend(Edge)}. */
	public Bend getFace(Edge e) {
		return getBend(e);
	}

	public Bend getOuterFace() {
		return outerFace;
	}

	/** Same as {@link #getOuterFace()}. */
	public Bend lastBend() {
		return outerFace;
	}

	public boolean hasOuterFace() {
		return outerFace != null;
	}

	public void setOuterFace(Bend face) {
		outerFace = face;
	}

	/** Same as {@link #setOuterFace(Bend)}. */
	public void setOuter(Bend face) {
		setOuterFace(face);
	}

	/** Same as {@link #setOuterFace(Bend)}. */
	public void setCurrentBend(Bend face) {
		setOuterFace(face);
	}

	/**
	 * Inserts the edge e, which runs from the source of a to the source of b, into the face, where
	 * a and b are edges of the face. e goes before a among the out-edges of its source, and its
	 * reverse, created if needed, before b. The face is replaced by two faces, which are returned:
	 * the one of e first, then the one of its reverse.
	 */
	public Bend[] splitFace(Bend face, Edge e, Edge a, Edge b) {
		Bend[] old = new Bend[]{face};
		for (int i = 0; i < listeners.size(); i++) {
			((EdgeListener) listeners.get(i)).beforeEdgeChange(e, old, null);
		}
		graph.changeEdge(e, a, (Edge) null, Graph.BEFORE, Graph.AFTER);
		Edge r = getReverse(e);
		if (r == null) {
			r = graph.createEdge(b.source(), b, a.source(), null, Graph.BEFORE, Graph.AFTER);
			setReverse(e, r);
			reversed.setBool(r, true);
		} else {
			graph.changeEdge(r, b, (Edge) null, Graph.BEFORE, Graph.AFTER);
		}
		Bend[] result = new Bend[]{traceFace(e), traceFace(r)};
		ListCellRemover.remove(faces, face);
		faces.add(result[0]);
		faces.add(result[1]);
		if (outerFace == face) {
			outerFace = result[0];
		}
		for (int i = 0; i < listeners.size(); i++) {
			((EdgeListener) listeners.get(i)).afterEdgeChange(e, old, result);
		}
		return result;
	}

	/**
	 * Moves the edge e so that it leaves the source of <code>after</code> right after it, or, if
	 * that is null, the source of <code>before</code> right before it; its target stays. The
	 * reverse of e follows, so that it still runs the other way. The faces are computed again.
	 */
	public void splice(Edge e, Edge after, Edge before) {
		if (after != null) {
			graph.changeEdge(e, after, (Edge) null, Graph.AFTER, Graph.AFTER);
		} else if (before != null) {
			graph.changeEdge(e, before, (Edge) null, Graph.BEFORE, Graph.AFTER);
		}
		Edge r = getReverse(e);
		if (r != null) {
			graph.changeEdge(r, r.source(), e.source());
		}
		calcFaces();
	}

	/**
	 * Takes the edge out of the embedding: it and its reverse are no longer each other's reverse,
	 * and it belongs to no face. The graph keeps both edges.
	 */
	public void removeEdge(Edge e) {
		Edge r = getReverse(e);
		if (r != null) {
			reverse.set(r, null);
		}
		reverse.set(e, null);
		faceOf.set(e, null);
	}

	/** Same as {@link #splitFace(Bend, Edge, Edge, Edge)}. */
	public Bend[] placeEdge(Bend face, Edge e, Edge a, Edge b) {
		return splitFace(face, e, a, b);
	}

	private Bend traceFace(Edge start) {
		Bend face = new Bend();
		Edge e = start;
		do {
			face.edges.add(e);
			faceOf.set(e, face);
			e = getNextEdge(e);
		} while (e != null && e != start);
		return face;
	}

	/** Removes a value from a Config by identity. */
	private static class ListCellRemover {
		static void remove(Config list, Object o) {
			for (y.graph.ListCell c = list.firstCell(); c != null; c = c.succ()) {
				if (c.getInfo() == o) {
					list.removeCell(c);
					return;
				}
			}
		}
	}

	// ----------------------------------------------------
	// checks
	// ----------------------------------------------------

	/**
	 * Whether the faces fit Euler's formula for an embedding in the plane: for each connected
	 * component, nodes - edges + faces is 2, where a pair of reverse edges counts as one edge and a
	 * node without edges as a component with one face.
	 */
	public boolean isPlanar() {
		int components = 0, isolated = 0;
		boolean[] seen = new boolean[graph.nodeCount()];
		Node[] nodes = graph.getNodeArray();
		NodeList stack = new NodeList();
		for (int i = 0; i < nodes.length; i++) {
			if (seen[nodes[i].index()]) {
				continue;
			}
			components++;
			if (nodes[i].degree() == 0) {
				isolated++;
			}
			seen[nodes[i].index()] = true;
			stack.add(nodes[i]);
			while (!stack.isEmpty()) {
				Node v = stack.popNode();
				for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
					Node w = ec.edge().opposite(v);
					if (!seen[w.index()]) {
						seen[w.index()] = true;
						stack.add(w);
					}
				}
			}
		}
		return graph.nodeCount() - graph.edgeCount() / 2 + faces.size() + isolated == 2 * components;
	}

	/**
	 * Whether every edge has a reverse that has it as reverse, every edge lies in a face, and the
	 * embedding is plane.
	 */
	public boolean isValid() {
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Edge r = getReverse(e);
			if (r == null || getReverse(r) != e || r.source() != e.target() || getBend(e) == null) {
				return false;
			}
		}
		return isPlanar();
	}

	// ----------------------------------------------------
	// face maps
	// ----------------------------------------------------

	/**
	 * Creates a map that binds values to the faces.
	 */
	public PropertyMap createPropertyMap() {
		return new PropertyTable();
	}

	/** Same as {@link #createPropertyMap()}. */
	public PropertyMap createFaceMap() {
		return createPropertyMap();
	}

	/**
	 * Drops the values of a map made by {@link #createPropertyMap()}.
	 */
	public void removePropertyMap(PropertyMap map) {
		map.clear();
	}

	// ----------------------------------------------------
	// listeners
	// ----------------------------------------------------

	public void addEdgeListener(EdgeListener l) {
		listeners.add(l);
	}

	public void removeEdgeListener(EdgeListener l) {
		listeners.remove(l);
	}

	// ----------------------------------------------------
	// hiding and life cycle
	// ----------------------------------------------------

	/**
	 * Hides every edge of the graph that is not in the list, until {@link #restoreEdges()}.
	 */
	public void restrictTo(EdgeList keep) {
		EdgeSet keepSet = graph.createEdgeMap();
		for (EdgeCursor ec = keep.edges(); ec.ok(); ec.next()) {
			keepSet.setBool(ec.edge(), true);
		}
		Edge[] all = graph.getEdgeArray();
		for (int i = 0; i < all.length; i++) {
			if (!keepSet.getBool(all[i])) {
				graph.hideEdge(all[i]);
				hidden.add(all[i]);
			}
		}
		graph.disposeEdgeMap(keepSet);
	}

	/**
	 * Brings back the edges hidden by {@link #restrictTo(EdgeList)}.
	 */
	public void restoreEdges() {
		while (!hidden.isEmpty()) {
			graph.restoreEdge(hidden.popEdge());
		}
	}

	/**
	 * Ends a round of changes: hidden edges come back and the faces are computed again.
	 */
	public void finish() {
		restoreEdges();
		calcFaces();
	}

	/**
	 * Forgets the faces and the outer face.
	 */
	public void reset() {
		faces.clear();
		outerFace = null;
	}

	/**
	 * Gives the maps of this embedding back to the graph. The instance is not used afterwards.
	 */
	public void release() {
		restoreEdges();
		graph.disposeEdgeMap(reverse);
		graph.disposeEdgeMap(faceOf);
		graph.disposeEdgeMap(reversed);
		graph.disposeEdgeMap(forward);
		graph.disposeEdgeMap(inserted);
		graph.disposeEdgeMap(stubs);
		faces.clear();
		outerFace = null;
	}

	/** Same as {@link #release()}. */
	public void dispose() {
		release();
	}
}
