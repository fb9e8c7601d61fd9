package graph.algorithms;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Collects nodes and edges so that they can be removed from a graph
 * and reinserted together.
 */
class PendingChanges {
	NodeList pendingNodes;
	EdgeList pendingEdges;
	Node currentNode;

	PendingChanges() {
		pendingNodes = new NodeList();
		pendingEdges = new EdgeList();
	}
	
	void setCurrentNode(Node v){
		currentNode = v;
	}

	Node getCurrentNode(){
		return currentNode;
	}

	void addNode(Node v) {
		pendingNodes.append(v);
	}
	
	void addEdge(Edge e){
		pendingEdges.append(e);
	}

	// removes the edges first, then the nodes
	void commit(Graph universe) {
		boolean terminated = Deadline.stopRequested;
		EdgeCursor ec = pendingEdges.edges(); 

		Edge tmpEdge = null;
		while(ec.ok()) {
			tmpEdge = ec.edge();
			universe.removeEdge(tmpEdge);
			ec.next();
			if(terminated) { break; }
		}

		NodeCursor cursor = pendingNodes.nodes();
		while(cursor.ok()) {
			universe.removeNode(cursor.node());
			cursor.next();
			if(terminated) { break; }
		}
	}

	// reinserts the nodes first, then the edges
	void rollback(Graph universe) {
		boolean terminated = Deadline.stopRequested;
		NodeCursor cursor = pendingNodes.nodes();
		while(cursor.ok()) {
			universe.reInsertNode(cursor.node());  
			cursor.next();
			if(terminated) { break; }
		}

		EdgeCursor ec = pendingEdges.edges();
		while(ec.ok()) {
			universe.reInsertEdge(ec.edge());
			ec.next();
			if(terminated) { break; }
		}
	}
		
	/**
	 * Holds when there is exactly one more edge than nodes. For example, 2 nodes and 3 edges.
	 */
	boolean isConsistent() {
		return (pendingNodes.size()+1 == pendingEdges.size());
	}
	
	// Maps every pending edge with an end node marked in V to this object in E.
	void collectIncident(NodeMap V, EdgeSet E) {
		boolean terminated = Deadline.stopRequested;
		EdgeCursor cursor = pendingEdges.edges();
		while(cursor.ok()) {
			Edge e = cursor.edge();
			if (V.getBool(e.source())
			    || V.getBool(e.target())
			    ){
				E.set(e, this);
			}
			cursor.next();
			if(terminated) { break; }
		}
	}

	EdgeCursor getEdgeCursor() {
		return pendingEdges.edges();
	}
}
