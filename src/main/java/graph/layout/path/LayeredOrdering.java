/*
 * Orders the nodes of an embedded graph by layer, where a node's layer is the largest edge count
 * of any bend that has an edge ending at it. The layers are bucket-sorted into orderedEdges with
 * the highest layer first, and allEdges yields the nodes in that order. The Graph and no-argument
 * constructors leave the array null, so allEdges falls back to the superclass's node order.
 */
package graph.layout.path;

import java.util.Iterator;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import graph.cursor.Bend;
import graph.cursor.EmbeddedGraph;
import graph.cursor.KeyCursor;

public class LayeredOrdering extends TraversalOrdering {
    EmbeddedGraph graph2;
    Node[] orderedEdges= null;

    public LayeredOrdering() {
    }

    public LayeredOrdering(EmbeddedGraph graph) {
		super(graph.getGraph());
		boolean abort= PlanarEmbedder.abortFlag;
		// Indexed by node index; nodes that no bend edge targets keep layer 0.
		int[] layers= new int[this.graph.nodeCount()];
		// for every target node, the largest edge count of a bend pointing to it
		collect: {
			for (KeyCursor kc= graph.keys(); kc.ok(); kc.advance()) {
				Bend bend= kc.currentKey();
				// A bend with three edges raises each of its edges' targets to at least layer 3.
				int layer= bend.edges().size();
				if (abort) break collect;
				for (EdgeCursor ec= bend.edges(); ec.ok(); ec.advance()) {
					Edge edge= ec.edge();
					layers[edge.target().index()]= Math.max(layers[edge.target().index()], layer);
					if (abort) break;
				}
				if (abort) break;
			}
			orderedEdges= this.graph.getNodeArray();
		}
		// sort by layers
		Config[] bins= new Config[this.graph.edgeCount() * 2 + 1];
		for (int i= 0; i < layers.length; i++) {
			if (bins[layers[i]] == null) {
				bins[layers[i]]= new Config();
			} 
			bins[layers[i]].add(orderedEdges[i]);
			if (abort) break;
		}
		// Filling from the back puts the highest layer first: layers 0, 2, 1 for nodes a, b, c
		// give b, c, a.
		int index= orderedEdges.length - 1;
		for (int i= 0; i < bins.length; i++) {
			if (bins[i] != null) {
				for (Iterator it= bins[i].iterator(); it.hasNext(); ) {
					orderedEdges[index]= (Node) it.next();
					index--;
					if (abort) break;
				}
			}
			if (abort) break;
		}
		if (Config.active) {
			PlanarEmbedder.abortFlag= !abort;
		}
    }

    public LayeredOrdering(Graph graph) {
        super(graph);
    }

    protected void onGraphSet() {
    }

    Iterator allEdges() {
        if (orderedEdges == null)
            return super.allEdges();
        return new Iterator() {
                int index= 0;
                public boolean hasNext() {
                    return index < orderedEdges.length;
                }

                public Object next() {
                    return orderedEdges[index++];
                }

                public void remove() {
                }
            };
    }
}
