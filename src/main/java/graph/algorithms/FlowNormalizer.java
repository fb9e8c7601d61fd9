/*
 * Stores in matrix, for each node, the reciprocal of the sum of its distance row. normalizeRows
 * refills one reused row per node, while normalizeWeighted computes every row at once from the
 * per-edge kappa weights. Both stop early once Deadline.stopRequested is set, leaving later nodes
 * without a value.
 */
package graph.algorithms;

import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

class FlowNormalizer {
    static void normalizeRows(Graph network, NodeMap matrix, boolean reverse){
		double row[] = new double[network.nodeCount()];   // pre-allocated shortest-path-distances (1 row)
		
		NodeCursor cursor = network.nodes();
		while(cursor.ok()){
			Node v = cursor.node();
			
			// calculate shortest-paths from v
			double sum = 0.0;
			ShortestPaths.breadthFirstDistances(network, v, reverse, row);

			for(int j=0; j!=network.nodeCount(); j++) {
				sum += row[j];
				if(Deadline.stopRequested) { return; }
			}

			// A zero sum gives positive infinity here, since this is double division.
			matrix.setDouble(v, 1/sum);   // for normalizing the row
			cursor.next();
			if(Deadline.stopRequested) { break; }
		}
	}

	static void normalizeWeighted(Graph network, NodeMap matrix, DataMap kappa, boolean reverse) {
		// phi[k] holds the kappa value of the k-th edge in the edge cursor's order.
		double[] phi = new double[network.edgeCount()];
		int edgeIndex = 0;
		EdgeCursor cursor1 = network.edges();
		while(cursor1.ok()) {
			phi[edgeIndex++] = kappa.getDouble(cursor1.edge());
			cursor1.next();
			if(Deadline.stopRequested) { break; }
		}
		
		int n = network.nodeCount();
		double[][] distances = new double[n][n];   // all pairs shortest-path-distances

		ShortestPaths.allPairsShortestPaths(network, reverse, phi, distances);
		
		double sum = 0.0;
		int i = 0;
		NodeCursor cursor = network.nodes();
		while(i != n){
			sum = 0.0;
			int j = 0;
			while(j != n){
				sum += distances[i][j++];
				if(Deadline.stopRequested) { return; }
			}
			// Row i is written to the i-th node of a fresh cursor, so distances must be ordered
			// like network.nodes().
			matrix.setDouble(cursor.node(), 1/sum);
			cursor.next();
			if(Deadline.stopRequested) { break; }	
			i++;   
		}
	}
}
