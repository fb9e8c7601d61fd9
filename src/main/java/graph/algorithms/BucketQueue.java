/*
 * Keeps nodes in buckets keyed by small integers and serves them highest key first, as a Frontier.
 * currentIndex is an upper bound on the highest non-empty bucket: enqueue raises it, while poll
 * and isEmpty lower it past empty buckets.
 */
package graph.algorithms;

import y.graph.Node;
import y.graph.NodeList;

class BucketQueue implements Frontier
{
	private int bucketCount, currentIndex;
	private NodeList[] buckets;

	public BucketQueue( int bucketCount)
	{
		boolean stopped = Options.stopped;
		this.bucketCount = bucketCount;
		currentIndex = -1;
		// Keys run from 0 to bucketCount inclusive, hence bucketCount + 1 buckets.
		buckets = new NodeList[bucketCount + 1];
		for (int i = 0;i < bucketCount + 1;i++)
		{
			buckets[i] = new NodeList();
			if (stopped)
			{
				break;
			}
		}
	}

	public Node poll()
	{
		boolean stopped = Options.stopped;
		while (currentIndex >= 0 && buckets[currentIndex].isEmpty())
		{
			--currentIndex;
			if (stopped)
			{
				break;
			}
		}
		if (currentIndex >= 0)
			return(buckets[currentIndex].removeFirst());
		else
			return(null);
	}

	public void enqueue( Node node,int key)
	{
		// addFirst means the node enqueued last under a key is polled first.
		buckets[key].addFirst(node);
		if (key > currentIndex)
			currentIndex = key;
	}

	public void push( Node node,int key)
	{
		// Appends at the back of its bucket and leaves currentIndex unchanged.
		buckets[key].add(node);
	}

	public boolean isEmpty()
	{
		boolean stopped = Options.stopped;
		while (currentIndex >= 0 && buckets[currentIndex].isEmpty())
		{
			--currentIndex;
			if (stopped)
			{
				break;
			}
		}
		return(currentIndex < 0);
	}

	public void clear()
	{
		boolean stopped = Options.stopped;
		for (int i = 0;i <= bucketCount;i++)
		{
			buckets[i].clear();
			if (stopped)
			{
				return;
			}
			if (stopped)
			{
				break;
			}
		}
		currentIndex = -1;
	}
}
