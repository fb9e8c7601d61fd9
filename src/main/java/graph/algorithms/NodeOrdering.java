/*
 * Orders the nodes of a graph by ascending integer rank with a counting sort, taking node degree
 * as the rank when no map is given.
 */
package graph.algorithms;

import y.graph.DataMap;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import app.cursor.AbstractDataReader;

public final class NodeOrdering
{
	private NodeOrdering()
	{
	}

	public static Node[] sortNodes( Graph graph)
	{
		// Each node's rank is its degree.
		return(sortNodes(graph , new AbstractDataReader(){
			public int getInt( Object data)
			{
				Node node = (Node) data;
				return(node.degree());
			}
		}));
	}

	// counting sort of the nodes by ascending rank
	public static Node[] sortNodes( Graph graph,DataMap data)
	{
		boolean stopped = Options.stopped;
		// Ranks must be zero or more; an empty graph keeps maxRank 0 and returns an empty array.
		int maxRank = 0;
		Node[] orderedNodes = new Node[graph.numberOfNodes()];
		NodeCursor nc = graph.nodeCursor();
		for (;nc.valid();nc.next())
		{
			int rank = data.getInt(nc.node());
			if (stopped)
			{
				break;
			}
			maxRank = rank > maxRank? rank:maxRank;
			if (stopped)
			{
				break;
			}
		}
		int[] bucketBase = new int[maxRank + 1];
		nc = graph.nodeCursor();
		for (;nc.valid();nc.next())
		{
			int rank = data.getInt(nc.node());
			bucketBase[rank]++;
			if (stopped)
			{
				break;
			}
		}
		for (int t = 1;t < bucketBase.length;t++)
		{
			bucketBase[t] += bucketBase[t - 1];
			if (stopped)
			{
				break;
			}
		}
		// Shifting the inclusive sums one place right turns them into start offsets: ranks 2, 0,
		// 2, 1 give counts 1,1,2, sums 1,2,4, offsets 0,1,2.
		for (int t = bucketBase.length - 1;t > 0;t--)
		{
			bucketBase[t] = bucketBase[t - 1];
			if (stopped)
			{
				break;
			}
		}
		bucketBase[0] = 0;
		for (nc = graph.nodeCursor();nc.valid();nc.next())
		{
			Node n = nc.node();
			if (stopped)
			{
				break;
			}
			int rank = data.getInt(n);
			// Nodes of equal rank keep their cursor order.
			orderedNodes[bucketBase[rank]++] = n;
			if (stopped)
			{
				break;
			}
		}
		return(orderedNodes);
	}
}
