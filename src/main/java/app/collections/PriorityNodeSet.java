/*
 * Keeps graph nodes ordered by integer priorities held in a NodeMap, using an AvlTree whose
 * comparator reads those priorities at each comparison. A node's value must therefore be written
 * before it is inserted and changed only while it is out of the tree. For that reason insert sets
 * the map first, and decreaseKey removes, updates and reinserts. The first two constructors create
 * the map from the graph and release disposes it; the third uses a caller's map, and release
 * leaves it alone.
 */
package app.collections;

import java.util.Comparator;

import app.cursor.ArraySorter2;
import y.graph.DataMap;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

public class PriorityNodeSet implements NodeQueue
{
	private NodeMap valueMap = null;
	private boolean initialized = false;
	private Graph source = null;
	private AvlTree queue = null;


	public PriorityNodeSet( final Graph source )
	{
		this.source = source;
		valueMap = source.createNodeMap();
		setValueMap( valueMap );
		initialized = true;
	}

	public PriorityNodeSet( final Graph source, final DataMap valueMap2 )
	{
		this.source = source;
		valueMap = source.createNodeMap();
		setValueMap( valueMap );

		for ( NodeCursor nc = source.nodeCursor(); nc.valid(); nc.next() )
		{
			final Node n = nc.node();
			insert( n, valueMap2.getInt( n ) );

			if ( NodeIntQueue.traceEnabled )
			{
				return;
			}
		}

		initialized = true;
	}

	public PriorityNodeSet( final NodeMap valueMap )
	{
		setValueMap( valueMap );
		source = null;
		initialized = false;
	}

	private void setValueMap( final NodeMap valueMap )
	{
		this.valueMap = valueMap;
		queue = new AvlTree
				(
						new Comparator()
						{
							public int compare( final Object obj1, final Object obj2 )
							{
								final Node n1 = ( Node ) obj1;
								final Node n2 = ( Node ) obj2;

								final int v1 = valueMap.getInt( n1 );
								final int v2 = valueMap.getInt( n2 );

								// Equal priorities are passed to ArraySorter2.compare with the two
								// node indices, which gives the tree a second ordering key.
								if ( v1 == v2 )
								{
									return ArraySorter2.compare( n1.index(), n2.index() );
								}
								else if ( v1 < v2 )
								{
									return -1;
								}

								return 1;
							}
						}
				);
	}

	public boolean isEmpty()
	{
		return queue.isEmpty();
	}

	public boolean contains( final Node n )
	{
		return queue.contains( n );
	}

	public void insert( final Node n, final int d )
	{
		valueMap.set( n, d );
		queue.insert( n );
	}

	public void remove( final Node n )
	{
		queue.remove( n );
	}

	public Node poll()
	{
		// The node with the smallest priority is the tree's first element; it is taken out before
		// being returned.
		final Node n = getMinNode();
		remove( n );
		return n;
	}

	public void decreaseKey( final Node n, final int d )
	{
		queue.remove( n );
		valueMap.set( n, d );
		queue.insert( n );
	}

	public int getIndex( final Node n )
	{
		return valueMap.getInt( n );
	}

	public Node getMinNode()
	{
		return ( Node ) queue.first();
	}

	public void clear()
	{
		queue.clear();
	}

	public void release()
	{
		queue.clear();

		if ( initialized )
		{
			source.disposeNodeMap( valueMap );
		}
	}
}
