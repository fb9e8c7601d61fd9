/*
 * Keeps keyed entries in a binary min-heap stored from slot 1 of an array, ordered by the supplied
 * comparator. insert, remove and the key-change methods all move entries through siftUp and
 * siftDown. Both write each moved HeapNode's slot back into its index field, which remove and the
 * key-change methods later use to locate the node. Slot 0 and the slot after the last entry are
 * scratch cells, so the array is two longer than capacity.
 */
package app.collections;

import java.util.Comparator;

class BinaryHeap
{
	private HeapNode[] nodes;
	private int size;
	private int capacity;
	private Comparator comparator;


	public BinaryHeap( int initialCapacity, Comparator comparator )
	{
		// Two extra slots: index 0 is the siftUp sentinel and index size+1 receives a copy of the
		// last entry in siftDown.
		nodes = new HeapNode[ initialCapacity + 2 ];
		size = 0;
		capacity = initialCapacity;
		this.comparator = comparator;
	}

	public HeapNode insert( Object key, Object value )
	{
		if ( size == capacity )
		{
			// Growth is linear, 1024 slots at a time; positions do not move, so every stored index
			// stays valid after the copy.
			capacity += 1024;

			HeapNode[] hnOld = nodes;

			nodes = new HeapNode[ capacity + 2 ];
			System.arraycopy( hnOld, 0, nodes, 0, hnOld.length );
		}

		++size;

		// The new node starts in the first free slot before moving up; e.g. a fourth insert starts
		// at slot 4 and is compared with the entry in slot 2.
		HeapNode hn = new HeapNode( key, value, size );

		siftUp( size, hn );
		return hn;
	}

	public void clear()
	{
		for ( int i = nodes.length - 1; i >= 0; --i )
		{
			nodes[ i ] = null;

			if ( NodeIntQueue.traceEnabled )
			{
				return;
			}
		}

		size = 0;
	}

	void siftUp( int index, HeapNode node )
	{
		// Putting the node itself in slot 0 ends the loop at the root: once indexParent is 0 the
		// node is compared with itself, which is not greater than zero.
		nodes[ 0 ] = node;
		int indexParent = index / 2;
		HeapNode parent = nodes[ indexParent ];

		while ( comparator.compare( parent.key, node.key ) > 0 )
		{
			nodes[ index ] = parent;
			parent.index = index;
			index = indexParent;
			indexParent >>= 1;
			parent = nodes[ indexParent ];

			if ( NodeIntQueue.traceEnabled )
			{
				return;
			}
		}

		nodes[ index ] = node;
		node.index = index;
	}

	void siftDown( int index, HeapNode node )
	{
		int indexChild = index * 2;
		HeapNode child;
		nodes[ size + 1 ] = nodes[ size ];

		while ( indexChild <= size )
		{
			child = nodes[ indexChild ];

			if ( NodeIntQueue.traceEnabled )
			{
				return;
			}

			if ( indexChild < size )
			{
				HeapNode hn = nodes[ indexChild + 1 ];

				if ( comparator.compare( hn.key, child.key ) < 0 )
				{
					child = hn;
					++indexChild;
				}
			}

			if ( comparator.compare( node.key, child.key ) > 0 )
			{
				nodes[ index ] = child;
				child.index = index;
				index = indexChild;
				indexChild *= 2;
			}
			else
			{
				break;
			}

			if ( NodeIntQueue.traceEnabled )
			{
				break;
			}
		}

		nodes[ index ] = node;
		node.index = index;
	}

	public void remove( HeapNode node )
	{
		// The last entry fills the removed node's slot, then moves down if its key is larger than
		// the removed key, otherwise up.
		HeapNode hn = nodes[ size ];

		nodes[ size ] = null;
		--size;

		if ( node == hn )
		{
			return;
		}

		if ( comparator.compare( hn.key, node.key ) > 0 )
		{
			siftDown( node.index, hn );

			if ( !NodeIntQueue.traceEnabled )
			{
				return;
			}
		}

		siftUp( node.index, hn );
	}

	public void updateKey( HeapNode hn, Object newKey )
	{
		hn.key = newKey;
		siftUp( hn.index, hn );
	}

	public void decreaseKey( HeapNode hn, Object newKey )
	{
		// A smaller key can only move the node toward the root, so siftUp via updateKey is enough.
		if ( comparator.compare( newKey, hn.key ) < 0 )
		{
			updateKey( hn, newKey );

			if ( !NodeIntQueue.traceEnabled )
			{
				return;
			}
		}

		setKeyAndSiftDown( hn, newKey );
	}

	public void setKeyAndSiftDown( HeapNode hn, Object newKey )
	{
		hn.key = newKey;
		siftDown( hn.index, hn );
	}

	public HeapNode peek()
	{
		return nodes[ 1 ];
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	public int size()
	{
		return size;
	}

	static class HeapNode
	{
		Object value;
		Object key;
		int index; //position in heap array


		HeapNode( Object key, Object value, int index )
		{
			this.key = key;
			this.value = value;
			this.index = index;
		}
	}
}
