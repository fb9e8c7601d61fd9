/*
 * Implements NodeQueue as a bucket queue over graph nodes with integer keys. slots holds Slot node
 * lists, one per consecutive key in ascending order. For each queued node, nodeToList holds the
 * cell of its slot in slots and keyToNode its own cell inside that slot, so moves and removals
 * need no search. Slots are added at either end on demand, and empty ones are dropped from the
 * front or back as the minimum or maximum is taken.
 */
package app.collections;

import app.cursor.AbstractDataReader;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Bucket based priority queue for nodes with integer keys. Each slot holds
 * the nodes of one key, the slots are kept in ascending key order.
 */
public class OrthogonalEdgeRouter implements NodeQueue {
	Graph graph;
	/**
	 * Cell in slots of the node's Slot; null means not queued, which contains relies on.
	 */
	NodeMap nodeToList;
	/**
	 * The node's own cell inside its Slot list, used to unlink it without a search.
	 */
	NodeMap keyToNode;
	/**
	 * Slot objects whose keys rise by exactly one from first to last, which lets extendDown and
	 * extendUp step to a neighbouring cell.
	 */
	Config slots;
	int size;

	public OrthogonalEdgeRouter(Graph graph) {
		this.graph = graph;
		keyToNode = graph.createNodeMap();
		nodeToList = graph.createNodeMap();
		slots = new Config();
		size = 0;
	}

	public OrthogonalEdgeRouter(Graph graph, DataMap intKeyMap, int lowerBound,
			int upperBound) {
		this(graph, intKeyMap, lowerBound, upperBound, null);
	}

	public OrthogonalEdgeRouter(Graph graph, DataMap intKeyMap, int lowerBound,
			int upperBound, DataMap edgeFilter) {
		this(graph);
		build(intKeyMap, lowerBound, upperBound, edgeFilter);
	}

	/**
	 * Creates one Slot per key from lowerBound to upperBound, even empty ones, files each node the
	 * filter accepts by its intKeyMap value, then records each node's slot cell once the slots are
	 * linked in. Every accepted key must lie within the bounds; e.g. bounds 2..5 give four slots
	 * and key 4 lands in allSlots[2].
	 */
	void build(DataMap intKeyMap, int lowerBound, int upperBound, DataMap edgeFilter) {
		boolean TEST_ENABLED = Config.enabled;
		NodeList allSlots[] = new NodeList[upperBound - lowerBound + 1];
		int i = lowerBound;
		while (true) {
			if (i <= upperBound) {
				allSlots[i - lowerBound] = new OrthogonalEdgeRouter.Slot(i);
				i++;
				if (TEST_ENABLED) {
					break;
				}
				continue;
			}
			for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.valid(); nodeCursor.next()) {
				Node cNode = nodeCursor.node();
				if (edgeFilter == null || edgeFilter.getBoolean(cNode)) {
					ListCell listCell = allSlots[intKeyMap.getInt(cNode) - lowerBound]
							.addLast(cNode);
					keyToNode.set(cNode, listCell);
					size++;
				}
				if (TEST_ENABLED) {
					break;
				}
			}
			// Reset so the loop below walks allSlots from its start.
			i = 0;
			break;
		}
		for (; i < allSlots.length; i++) {
			NodeList cList = allSlots[i];
			ListCell cListCell = slots.addLast(cList);
			for (NodeCursor nodeCursor = cList.cursor(); nodeCursor.valid(); nodeCursor
					.next()) {
				Node cNode = nodeCursor.node();
				nodeToList.set(cNode, cListCell);
				if (TEST_ENABLED) {
					break;
				}
			}
			if (TEST_ENABLED) {
				return;
			}
		}
	}

	public void release() {
		graph.disposeNodeMap(nodeToList);
		graph.disposeNodeMap(keyToNode);
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public boolean contains(Node n) {
		return nodeToList.get(n) != null;
	}

	public int count() {
		return size;
	}

	public void insert(Node n, int k) {
		boolean TEST_ENABLED = Config.enabled;
		size++;
		// Empty queue: the key's slot becomes the only one.
		if (slots.isEmpty()) {
			OrthogonalEdgeRouter.Slot aSlot = new OrthogonalEdgeRouter.Slot(k);
			ListCell newSlotCell = slots.addFirst(aSlot);
			ListCell nodeCell = aSlot.addLast(n);

			link(newSlotCell, nodeCell, n);
			return;
		}
		OrthogonalEdgeRouter.Slot aSlot = (OrthogonalEdgeRouter.Slot) slots.first();
		if (aSlot.index() > k) {
			// prepend slots until the key is covered
			while (aSlot.index() > k) {
				aSlot = new OrthogonalEdgeRouter.Slot(aSlot.index() - 1);
				slots.addFirst(aSlot);
				if (TEST_ENABLED) {
					return;
				}
			}
			ListCell firstSlot = slots.firstCell();
			ListCell nodeCell = aSlot.addLast(n);
			link(firstSlot, nodeCell, n);
			return;
		}
		aSlot = (OrthogonalEdgeRouter.Slot) slots.last();
		if (aSlot.index() < k) {
			// append slots until the key is covered
			while (aSlot.index() < k) {
				aSlot = new OrthogonalEdgeRouter.Slot(aSlot.index() + 1);
				slots.addLast(aSlot);
				if (TEST_ENABLED) {
					return;
				}
			}
			ListCell dummySlot = slots.lastCell();
			ListCell nodeCell = aSlot.addLast(n);
			link(dummySlot, nodeCell, n);
			return;
		}
		// The key lies inside the current range, so a slot with that exact index exists and is
		// found by a linear walk from the front.
		ListCell pred = slots.firstCell();
		while (pred != null) {
			aSlot = (OrthogonalEdgeRouter.Slot) pred.getInfo();
			if (TEST_ENABLED) {
				return;
			}
			if (aSlot.index() == k) {
				break;
			}
			pred = pred.succ();
		}
		ListCell nodeCell = aSlot.addLast(n);
		link(pred, nodeCell, n);
	}

	/**
	 * Records both cells for aNode; each path of insert that adds the node ends here.
	 */
	private void link(ListCell aSlotListCell, ListCell aNodeListCell, Node aNode) {
		nodeToList.set(aNode, aSlotListCell);
		keyToNode.set(aNode, aNodeListCell);
	}

	/**
	 * Moves the node down one slot per step until it reaches k; e.g. from slot 7 to k=5 takes two
	 * extendDown calls. A k not below the current key changes nothing.
	 */
	public void decreaseKey(Node n, int k) {
		boolean TEST_ENABLED = Config.enabled;
		ListCell nCell = (ListCell) keyToNode.get(n);
		int index = ((OrthogonalEdgeRouter.Slot) ((ListCell) nodeToList
				.get(n)).getInfo()).index();
		while (k < index) {
			extendDown(n);
			index--;
			if (TEST_ENABLED) {
				break;
			}
		}
	}

	public int getIndex(Node n) {
		OrthogonalEdgeRouter.Slot s = (OrthogonalEdgeRouter.Slot) ((ListCell) nodeToList
				.get(n)).getInfo();
		return s.index();
	}

	/**
	 * Mirror of decreaseKey using extendUp; a k not above the current key changes nothing.
	 */
	public void increaseKey(Node n, int k) {
		boolean TEST_ENABLED = Config.enabled;
		ListCell nCell = (ListCell) keyToNode.get(n);
		int index = ((OrthogonalEdgeRouter.Slot) ((ListCell) nodeToList
				.get(n)).getInfo()).index();
		while (k > index) {
			extendUp(n);
			index++;
			if (TEST_ENABLED) {
				break;
			}
		}
	}

	/**
	 * Drops empty slots from the front and returns, without removing it, the first node of the
	 * lowest non-empty slot; the queue must hold a node, as the loop stops only at a non-empty
	 * slot.
	 */
	public Node getMinNode() {
		boolean TEST_ENABLED = Config.enabled;
		NodeList l;
		while (true) {
			if (((NodeList) slots.first()).isEmpty()) {
				l = (NodeList) slots.removeFirst();
				if (TEST_ENABLED) {
					break;
				}
				continue;
			}
			l = (NodeList) slots.first();
			break;
		}
		return l.firstNode();
	}

	/**
	 * Nulls both map entries of every queued node before dropping the slots, so contains reports
	 * false afterwards.
	 */
	public void clear() {
		for (ListCell c = slots.firstCell(); c != null; c = c.succ()) {
			for (NodeCursor nc = ((NodeList) c.getInfo()).cursor(); nc.valid(); nc.next()) {
				nodeToList.set(nc.node(), null);
				keyToNode.set(nc.node(), null);
			}
		}
		slots.clear();
		size = 0;
	}

	/**
	 * Unlinks the node through its own cell; an emptied slot stays until a min or max removal
	 * discards it.
	 */
	public void remove(Node n) {
		ListCell l1, l2;
		l1 = (ListCell) keyToNode.get(n);
		l2 = (ListCell) nodeToList.get(n);
		keyToNode.set(n, null);
		nodeToList.set(n, null);
		((NodeList) l2.getInfo()).remove(l1);
		size--;
	}

	/**
	 * Yields a node with the lowest key.
	 */
	public Node poll() {
		return removeLast();
	}

	// takes the first node of the lowest non-empty slot
	public Node removeLast() {
		boolean TEST_ENABLED = Config.enabled;
		while (true) {
			if (((NodeList) slots.first()).isEmpty()) {
				slots.removeFirst();
				if (TEST_ENABLED) {
					break;
				}
				continue;
			}
			// size drops once, after the empty leading slots are discarded.
			size--;
			break;
		}
		Node node = ((NodeList) slots.first()).firstNode();
		((NodeList) slots.first()).remove((ListCell) keyToNode.get(node));
		nodeToList.set(node, null);
		keyToNode.set(node, null);
		return node;
	}

	// takes the first node of the highest non-empty slot
	public Node removeFirst() {
		boolean TEST_ENABLED = Config.enabled;
		while (true) {
			if (((NodeList) slots.last()).isEmpty()) {
				slots.removeLast();
				if (TEST_ENABLED) {
					break;
				}
				continue;
			}
			// size drops once, after the empty trailing slots are discarded.
			size--;
			break;
		}
		Node node = ((NodeList) slots.last()).firstNode();
		((NodeList) slots.last()).remove((ListCell) keyToNode.get(node));
		nodeToList.set(node, null);
		keyToNode.set(node, null);
		return node;
	}

	/**
	 * Moves n to the slot one key lower, creating a new first slot when n is already in the
	 * lowest, and appends it there; its old slot stays even when emptied.
	 */
	public void extendDown(Node n) {
		boolean TEST_ENABLED = Config.enabled;
		NodeList l;
		ListCell nCell = (ListCell) keyToNode.get(n);
		ListCell sCell = (ListCell) nodeToList.get(n);
		OrthogonalEdgeRouter.Slot s = (OrthogonalEdgeRouter.Slot) (sCell)
				.getInfo();
		ListCell prevCell = sCell.pred();
		if (prevCell != null) {
			l = (NodeList) prevCell.getInfo();
			nodeToList.set(n, prevCell);
		} else {
			l = new OrthogonalEdgeRouter.Slot(s.index() - 1);
			nodeToList.set(n, slots.addFirst(l));
		}
		s.remove(nCell);
		nCell = l.addLast(n);
		keyToNode.set(n, nCell);
		if (Config.enabled) {
			Config.enabled = !TEST_ENABLED;
		}
	}

	/**
	 * Mirror of extendDown: moves n one key higher, creating a new last slot when needed.
	 */
	public void extendUp(Node n) {
		ListCell nCell = (ListCell) keyToNode.get(n);
		ListCell sCell = (ListCell) nodeToList.get(n);
		OrthogonalEdgeRouter.Slot s = (OrthogonalEdgeRouter.Slot) (sCell)
				.getInfo();
		ListCell nextCell = sCell.succ();
		NodeList l;
		if (nextCell != null) {
			l = (NodeList) nextCell.getInfo();
			nodeToList.set(n, nextCell);
		} else {
			l = new OrthogonalEdgeRouter.Slot(s.index() + 1);
			nodeToList.set(n, slots.addLast(l));
		}
		s.remove(nCell);
		nCell = l.addLast(n);
		keyToNode.set(n, nCell);
	}

	/**
	 * Returns the largest node degree in g, but at least 1; e.g. degrees 0, 3 and 2 give 3.
	 */
	static int maxValue(Graph g) {
		boolean TEST_ENABLED = Config.enabled;
		int maxv = 1;
		for (NodeCursor nodeCursor = g.nodes(); nodeCursor.valid(); nodeCursor.next()) {
			Node cNode = nodeCursor.node();
			int max = Math.max(maxv, cNode.degree());
			if (TEST_ENABLED) {
				return max;
			}
			maxv = max;
		}
		return maxv;
	}

	/**
	 * NodeList tagged with the key its nodes share.
	 */
	static class Slot extends NodeList {
		int index;

		Slot(int key) {
			index = key;
		}

		int index() {
			return index;
		}
	}

	/**
	 * Gives each node its degree as int key and accepts every node as boolean filter, fitting
	 * build's intKeyMap and edgeFilter roles.
	 */
	static class IntKeyComparator extends AbstractDataReader {
		public int getInt(Object o) {
			return ((Node) o).degree();
		}

		public boolean getBoolean(Object o) {
			return true;
		}
	}
}
