package app.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import y.graph.Config;
import y.graph.NodeIterator;

/**
 * Centered interval tree over fixed bound values, reporting every stored segment that overlaps a
 * query segment.
 */
class IntervalTree implements IntervalSweep.SweepHandler
{
	/**
	 * Its low is +infinity, so it sorts after every real segment in byLower and ends the ascending
	 * scans in query without a size check.
	 */
	private static final IntervalSweep.Segment POS_SENTINEL = new IntervalSweep.Segment(
		Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
		null,
		-1); // tag

	/**
	 * Same role for byUpper: a high of -infinity sorts last in descending order.
	 */
	private static final IntervalSweep.Segment NEG_SENTINEL = new IntervalSweep.Segment(
		Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
		null,
		-1); // tag

	private static final NodeOrder ASCENDING_ORDER = new NodeOrder(NodeOrder.ASCENDING);
	private static final NodeOrder DESCENDING_ORDER = new NodeOrder(NodeOrder.DESCENDING);

	private Node root;
	private NodeStack freeNodes;

	private int nodeCount;  // number of nodes built

	private int idCounter;  // ids for the GML output
	private int maxListSize; // largest list size seen

	public IntervalTree()
	{
		root = null;
		freeNodes = new NodeStack();
		nodeCount = 0;
		// With -1, nextId keeps returning -1, so this tree hands out no GML ids.
		idCounter = -1;
		maxListSize = 0;
	}


	/**
	 * Both bounds of each endpoint's segment go into a TreeSet, giving sorted distinct values,
	 * e.g. [1,5] and [3,5] give {1,3,5}.
	 */
	public IntervalTree(Config segments)
	{
		//collect the sorted set of interval bounds
		TreeSet ranges = new TreeSet();
		for (NodeIterator it = segments.cursor(); it.ok(); it.next())
		{
			IntervalSweep.Segment seg = ((IntervalSweep.Endpoint) it.current()).getSegment();
			ranges.add(new Double(seg.low));
			ranges.add(new Double(seg.high));
		}
		double[] _ranges = new double[ranges.size()];
		Iterator it = ranges.iterator();
		for (int i = 0; i < _ranges.length; i++)
		{
			_ranges[i] = ((Double) it.next()).doubleValue();
		}

		ranges = null;
		System.gc();

		//create the tree
		nodeCount = 0;
		idCounter = 0;
		maxListSize = 0;
		freeNodes = new NodeStack();

		// No bounds means no tree; root stays null.
		if (_ranges.length == 0)
		{
			root = null;
			_ranges = null;
			System.gc();
			return;
		}

		root = new Node();
		build(_ranges, 0, _ranges.length, root);
		_ranges = null;
		System.gc();
	}

	public IntervalTree(double[] ranges)
	{
		nodeCount = 0;
		idCounter = 0;
		maxListSize = 0;
		freeNodes = new NodeStack();

		if (ranges.length == 0)
		{
			root = null;
			return;
		}

		root = new Node();
		build(ranges, 0, ranges.length, root);
	}

	/**
	 * Builds the subtree over ranges[start .. start+length-1]. Leaves keep null lists, which query
	 * uses to tell leaves from interior nodes.
	 */
	private void build(double[] ranges, int start, int length, Node node)
	{
		nodeCount++;
		if (length == 1)
		{
			node.center = ranges[start];
			return; //node is leaf
		}
		else
		{
			//interior node

			//compute the median
			int last = (start + (length - 1) / 2);
			// Center lies between the two middle values: {1,3,5,7} gives center 4, left {1,3},
			// right {5,7}. Odd length gives the left one more: {1,3,5} gives center 4, left {1,3},
			// right {5}.
			node.center = (ranges[last] + ranges[last + 1]) * 0.5D;
			//create the sorted lists of intervals
			node.byLower = new SortedNodeList(ASCENDING_ORDER);
			node.byUpper = new SortedNodeList(DESCENDING_ORDER);

			//Recursively build the left and right subtrees
			node.left = new Node();
			node.right = new Node();
			build(ranges, start, (length + 1) / 2, node.left);
			build(ranges, last + 1, length / 2, node.right);
		}
	}


	private int nextId()
	{
		if (idCounter != -1) idCounter++;
		return idCounter;
	}

	/**
	 * maxListSize counts the sentinel, so one is subtracted; -1 if nothing was inserted.
	 */
	public int getMaxDepth()
	{
		return maxListSize - 1;
	}

	/**
	 * insert e into the tree.
	 */
	public void insert(IntervalSweep.Segment e)
	{
		// Needs a built tree; e goes to the first node whose center lies within [low, high].
		Node n = root;
		// Find the node whose center is contained in the new interval.
		while (true)
		{
			double sn = n.center;

			if (e.high < sn)
			{
				n = n.left;
			}
			else if (e.low > sn)
			{
				n = n.right;
			}
			else
			{
				if (n.byLower == null)
				{
					// A leaf gets lists and list-less children, so it is scanned like an interior node.
					n.byLower = new SortedNodeList(ASCENDING_ORDER);
					n.byUpper = new SortedNodeList(DESCENDING_ORDER);
					n.left = new Node(n.center, true);
					n.right = new Node(n.center, true);
				}
				n.addInterval(e);
				break;
			}
		}
		// First segment at this node: add both sentinels, so a non-empty list always ends with
		// exactly one sentinel.
		if (n.byLower.size() == 1)
		{
			n.byLower.addIfAbsent(POS_SENTINEL);
			n.byUpper.addIfAbsent(NEG_SENTINEL);
		}
		if (n.byLower.size() > maxListSize)
		{
			maxListSize = n.byLower.size();
		}
	}

	/**
	 * Descends like insert, so e must keep the bounds it was inserted with.
	 */
	public void remove(IntervalSweep.Segment e)
	{
		Node n = root;
		double sn;

		//Find the node whose center is contained in the interval.
		while (true)
		{
			sn = n.center;

			if (e.high < sn)
			{
				n = n.left;
			}
			else if (e.low > sn)
			{
				n = n.right;
			}
			else
			{
				n.removeInterval(e);
				break;
			}
		}
		// Only the sentinels are left, so they are dropped and both lists end up empty. An int
		// argument selects the index overload of remove.
		if (n.byLower.size() == 1)
		{
			int i = n.byLower.indexOf(POS_SENTINEL);
			if (i >= 0)
				n.byLower.remove(i);
			i = n.byUpper.indexOf(NEG_SENTINEL);
			if (i >= 0)
				n.byUpper.remove(i);
		}
	}

	/**
	 * Reports each stored segment overlapping e to h as (e.item, segment.item). freeNodes holds
	 * right subtrees still to visit and is empty again on return.
	 */
	public void query(IntervalSweep.Segment e, IntervalSweep.PairAction h)
	{
		double qlow = e.low;
		double qhigh = e.high;
		Object qitem = e.item;
		Object node = root;

		while (true)
		{
			if ((node == null) && freeNodes.isEmpty())
				return;
			if (node == null)
				node = freeNodes.pop();
			Node n = (Node) node;

			double sn = n.center;
			if (qhigh < sn)
			{
				// Every segment here contains center > qhigh, so it overlaps exactly when low <=
				// qhigh. The scan stops at the first larger low, at the latest the sentinel.
				if (n.byLower.size() > 0)
				{
					int i = 0;
					for (IntervalSweep.Segment item = (IntervalSweep.Segment) n.byLower.get(i); qhigh >= item.low; i++, item = (IntervalSweep.Segment) n.byLower.get(i))
					{
						h.accept(qitem, item.item);
					}
				}
				//trace down to the descendants
				if (n.left.byLower != null)
				{
					node = n.left;
				}
				else
				{
					node = null;
				}

			}
			else if (qlow > sn)
			{
				// Mirror case: overlap exactly when high >= qlow, and the scan ends at the NEG
				// sentinel at the latest.
				if (n.byUpper.size() > 0)
				{
					int i = 0;
					for (IntervalSweep.Segment item = (IntervalSweep.Segment) n.byUpper.get(i); qlow <= item.high; i++, item = (IntervalSweep.Segment) n.byUpper.get(i))
					{
						h.accept(qitem, item.item);
					}
				}
				//trace down to the descendants
				if (n.right.byLower != null)
				{
					node = n.right;
				}
				else
				{
					node = null;
				}
			}
			else
			{
				//the query interval contains the center of this node:
				//report all intervals except the sentinel
				//trace down to both children
				SortedNodeList snl = n.byLower;
				// Every segment here contains the center and so overlaps. size()-1 leaves out the
				// trailing sentinel, and an empty list gives no iterations.
				for (int i = 0; i < snl.size() - 1; i++)
				{
					IntervalSweep.Segment item = (IntervalSweep.Segment) snl.get(i);
					h.accept(qitem, item.item);
				}

				// Leaf children, with null lists, are not visited.
				if (n.right.byLower != null)
				{
					freeNodes.push(n.right);
				}
				if (n.left.byLower != null)
				{
					node = n.left;
				}
				else
				{
					node = null;
				}
			}
		}

	}


	/**
	 * Node entries go to sb, edges to eb. fatherNode 0 marks the root, which gets no edge.
	 */
	private void writeGml(Node n, int actNode, int fatherNode, StringBuffer sb, StringBuffer eb)
	{
		sb.append("\tnode\n" +
			"\t[\n" +
			"\t\tid\t" + actNode + "\n" +
			"\t\tlabel\t\"" +
			n.toString() + "\"\n" +
			"\t]\n");
		if (fatherNode != 0)
			eb.append("\tedge\n" +
				"\t[\n" +
				"\t\tsource\t" + fatherNode + "\n" +
				"\t\ttarget\t" + actNode + "\n" +
				"\t\tlabel\t\"\"\n" +
				"\t]\n");
		Node l = n.left;
		Node r = n.right;
		if (l != null)
			writeGml(l, nextId(), actNode, sb, eb);
		if (r != null)
			writeGml(r, nextId(), actNode, sb, eb);
	}


	static class SortedNodeList extends ArrayList
	{
		private static final int INITIAL_CAPACITY = 1;

		private Comparator comparator;

		public SortedNodeList()
		{
			super(INITIAL_CAPACITY);
			comparator = null;
		}

		public SortedNodeList(Comparator comp)
		{
			super(INITIAL_CAPACITY);
			comparator = comp;
		}

		/**
		 * Inserts the specified element at its sorted position if it is not already present.
		 *
		 * @param o Object element to be added to this list.
		 * @return boolean <tt>true</tt> if this list did not already contain the specified element.
		 */
		public boolean addIfAbsent(Object o)
		{
			// Presence is decided by the comparator: with NodeOrder, an equal bound and equal tag
			// count as already present.
			int pos = binarySearch(o);
			if (pos < 0)
			{
				add(-(pos + 1), o);
				return true;
			}
			else return false;
		}

		/**
		 * Matches by comparator; the remove(i) call below is the index overload.
		 */
		public boolean remove(Object o)
		{
			int i = binarySearch(o);
			if (i > -1)
			{
				remove(i);
				return true;
			}
			return false;
		}

		/**
		 * Searches for the specified object using the binary search algorithm. Behavior is
		 * unspecified if this list is not sorted prior to the call.
		 *
		 * @param key the object to be searched for
		 * @return Index of search key, if it is contained in the list; otherwise <tt>(-(<i>insertion
		 *         point</i>) - 1)</tt>. The <i>insertion point</i> is defined as the point at which
		 *         the object would be inserted into the list: the index of the first element
		 *         greater than the key, or <tt>size()</tt> if all elements in the list are
		 *         less than the specified object. Note that this guarantees that the return value
		 *         will be >= 0 if and only if the key is found.
		 */
		public int binarySearch(Object key)
		{
			int low = 0;
			int high = (this.size() - 1);

			while (low <= high)
			{
				int mid = (low + high) / 2;
				Object midVal = this.get(mid);
				int cmp;

				if (comparator != null)
				{
					cmp = comparator.compare(midVal, key);
				}
				else
				{
					cmp = ((Comparable) midVal).compareTo(key);
				}

				if (cmp < 0)
				{
					low = mid + 1;
				}
				else if (cmp > 0)
				{
					high = mid - 1;
				}
				else
				{
					return mid;
				}
			}

			// E.g. a key falling between indexes 1 and 2 returns -3.
			return -(low + 1);
		}
	}

	static class StackNode
	{
		protected StackNode next = null;
		protected Node node = null;

		public StackNode()
		{
		}

		public StackNode(Node n)
		{
			node = n;
		}
	}


	static class NodeStack
	{
		private StackNode top = null;
		private int size = 0;

		public NodeStack()
		{
		}

		public void push(Node n)
		{
			StackNode tmp = top;
			top = new StackNode(n);
			top.next = tmp;
			size++;
		}

		/**
		 * Must not be empty; callers check isEmpty first.
		 */
		public Node pop()
		{
			StackNode tmp = top;
			top = tmp.next;
			size--;
			return tmp.node;
		}

		public boolean isEmpty()
		{
			if (size > 0)
				return false;
			return true;
		}
	}

	/**
	 * Ascending: by low, then tag. Descending: by high from largest, then tag from largest. The
	 * tag breaks ties between equal bounds.
	 */
	static class NodeOrder implements Comparator
	{
		public static final boolean ASCENDING = true;
		public static final boolean DESCENDING = false;

		private boolean ascending;

		public NodeOrder(boolean order)
		{
			ascending = order;
		}

		public int compare(Object obj1, Object obj2)
		{
			IntervalSweep.Segment s1, s2;
			s1 = ((IntervalSweep.Segment) obj1);
			s2 = ((IntervalSweep.Segment) obj2);
			double high1 = s1.high;
			double high2 = s2.high;
			double low1 = s1.low;
			double low2 = s2.low;
			// compute order respecting the item property tag
			int tag1 = s1.tag;
			int tag2 = s2.tag;
			if (ascending)
			{
				if (low1 < low2) return -1;
				if (low1 > low2) return +1;
				if (tag1 < tag2) return -1;
				if (tag1 > tag2) return +1;
				return 0;
			}
			else
			{
				if (high1 > high2) return -1;
				if (high1 < high2) return +1;
				if (tag1 < tag2) return +1;
				if (tag1 > tag2) return -1;
				return 0;
			}
		}
	}

	/*
		 Used to represent the nodes of a binary tree

			   center         center value
			   byLower        sorted list of intervals by lower values
			   byUpper        sorted list of intervals by upper values
			   left           left tree pointer
			   right          right tree pointer

	 */
	static class Node
	{
		protected double center = 0;
		protected SortedNodeList byLower = null; // sorted by ascending
		protected SortedNodeList byUpper = null; // sorted by descending
		protected Node left = null;
		protected Node right = null;

		public Node()
		{
		}

		/**
		 * externalNode true gives a leaf without lists, like the leaves from build.
		 */
		public Node(double rp, boolean externalNode)
		{
			this();
			center = rp;

			if (!externalNode)
			{
				byLower = new SortedNodeList(new NodeOrder(NodeOrder.ASCENDING));
				byUpper = new SortedNodeList(new NodeOrder(NodeOrder.DESCENDING));
			}
		}

		public double getCenter()
		{
			return center;
		}

		public void setCenter(double center)
		{
			this.center = center;
		}

		public Node getLeft()
		{
			return left;
		}

		public void setLeft(Node left)
		{
			this.left = left;
		}

		public Node getRight()
		{
			return right;
		}

		public void setRight(Node right)
		{
			this.right = right;
		}

		public SortedNodeList getByLower()
		{
			return byLower;
		}

		public void setByLower(SortedNodeList byLower)
		{
			this.byLower = byLower;
		}

		public SortedNodeList getByUpper()
		{
			return byUpper;
		}

		public void setByUpper(SortedNodeList byUpper)
		{
			this.byUpper = byUpper;
		}

		public boolean addInterval(IntervalSweep.Segment i)
		{
			boolean success = true;
			success = byLower.addIfAbsent(i) && success;
			success = byUpper.addIfAbsent(i) && success;
			return success;
		}

		public boolean removeInterval(IntervalSweep.Segment i)
		{
			boolean success = true;
			boolean low = false, high = false;
			// Found by equals, not by the comparator; true only if present in both lists.
			int ii = byLower.indexOf(i);
			low = (ii >= 0) ? true : false;
			if (low)
				byLower.remove(ii);
			int iii = byUpper.indexOf(i);
			high = (iii >= 0) ? true : false;
			if (high)
				byUpper.remove(iii);
			success = success && low && high;
			return success;
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SV:  " + getCenter() + "\n");
			sb.append("IL:  ");
			SortedNodeList _l = getByLower();
			if (_l != null)
			{
				for (int i = 0; i < _l.size(); i++)
				{
					IntervalSweep.Segment s = (IntervalSweep.Segment) _l.get(i);
					sb.append("[" +
						s.low + "," +
						s.high + "], ");
				}
				// Trims the trailing ", ".
				sb.setLength(sb.length() - 2);
				sb.append("\n");
			}
			else
			{
				sb.append("empty\n");
			}
			sb.append("IR:  ");
			SortedNodeList _h = getByUpper();
			if (_h != null)
			{
				for (int i = 0; i < _h.size(); i++)
				{
					IntervalSweep.Segment s = (IntervalSweep.Segment) _h.get(i);
					sb.append("[" +
						s.low + "," +
						s.high + "], ");
				}
				sb.setLength(sb.length() - 2);
			}
			else
			{
				sb.append("empty");
			}
			return sb.toString();
		}
	}
}
