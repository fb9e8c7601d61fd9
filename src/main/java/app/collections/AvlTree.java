/*
 * Keeps a height-balanced binary search tree of ListNode objects: next is the left subtree, child
 * the right one, prev the parent, and flag the balance as right height minus left height. insert
 * and remove descend with compare, then link or unlink a node. They then walk toward the root
 * through rebalanceAfterInsert or rebalanceAfterRemove, which fix flags and call the four
 * rotations wherever a balance would reach ±2. Rotations swap values instead of moving the top
 * node, so the link from above stays valid. verify, checkOrder, checkBalance and checkContainment
 * recheck the invariants and throw on a violation, while printParents and dump print the
 * structure.
 */
package app.collections;

import y.graph.Config;
import java.util.Comparator;

class AvlTree extends AbstractSortedTree {
	public AvlTree(Comparator comparator) {
		super(comparator);
	}

	/**
	 * Skips an empty tree because checkBalance reads fields of its argument without a null check.
	 */
	void verify() {
		if (!isEmpty()) {
			checkBalance(root);
			checkOrder(root);
		}
	}

	/**
	 * Walks the subtree in preorder, left then right, and throws on the first stored value that
	 * contains does not report.
	 */
	void checkContainment(ListNode aNode) {
		if (aNode == null)
			return;
		if (!contains(aNode.value))
			throw new RuntimeException(new StringBuffer().append(
					"Internal error: containment trouble").append(aNode.value).toString());
		else {
			checkContainment(aNode.next);
			checkContainment(aNode.child);
		}
	}

	/**
	 * Compares each node only with its direct children: a left child must compare strictly below
	 * and a right child strictly above, so equal values in parent and child also fail.
	 */
	void checkOrder(ListNode aNode) {
		if (aNode == null)
			return;
		if ((aNode.next != null && compare(aNode.next.value, aNode.value) >= 0)
				|| (aNode.child != null && compare(aNode.child.value, aNode.value) <= 0))
			throw new IllegalStateException(
					"Internal error: compare values trouble");
		checkOrder(aNode.next);
		checkOrder(aNode.child);
	}

	/**
	 * Prints the chain from the node up to the root, labelling each step by whether the node hangs
	 * on its parent's left (next) or right (child) link.
	 */
	void printParents(ListNode aNode) {
		if (aNode.prev == null)
			return;
		if (aNode.prev.next == aNode) {
			System.out.println(new StringBuffer().append("left up ")
					.append(aNode.prev).toString());
			if (Config.enabled) {
				System.out.println(new StringBuffer().append("right up ")
						.append(aNode.prev).toString());
			}
			printParents(aNode.prev);
		} else {
			System.out.println(new StringBuffer().append("right up ")
					.append(aNode.prev).toString());
			printParents(aNode.prev);
		}
	}

	/**
	 * Prints the subtree in preorder, adding one space of indent per level and tagging each
	 * non-root node [l] or [r] by which link of its parent holds it; the root has no parent to
	 * look at, so it is printed untagged.
	 */
	void dump(ListNode aNode, String pre) {
		if (aNode == null)
			return;
		if (aNode != root) {
			System.out
					.println(new StringBuffer().append(pre)
							.append((aNode.prev.next == aNode) ? "[l] " : "[r] ")
							.append(aNode).toString());
			if (Config.enabled) {
				System.out.println(new StringBuffer().append(pre).append(aNode)
						.toString());
			}
		} else
			System.out.println(new StringBuffer().append(pre).append(aNode)
					.toString());
		dump(aNode.next, new StringBuffer().append(pre).append(" ").toString());
		dump(aNode.child, new StringBuffer().append(pre).append(" ").toString());
	}

	// flag holds the balance: right height minus left height
	int checkBalance(ListNode aNode) {
		// Returns the height of the subtree, counting a leaf as 1, and throws wherever a stored
		// flag differs from the measured heights.
		int rightHeight, leftHeight;
		if (aNode.next == null && aNode.child == null) {
			if (aNode.flag != 0)
				throw new RuntimeException("Internal error: balance trouble");
			return 1;
		}
		// A node with only a left subtree is valid only when that subtree has height 1 and flag is
		// -1; it then has height 2.
		if (aNode.child == null) {
			leftHeight = checkBalance(aNode.next);
			if (leftHeight <= 1 && aNode.flag == -1)
				return leftHeight + 1;
			throw new RuntimeException("Internal error: balance trouble");
		}
		if (aNode.next == null) {
			rightHeight = checkBalance(aNode.child);
			if (rightHeight <= 1 && aNode.flag == 1)
				return rightHeight + 1;
			throw new RuntimeException("Internal error: balance trouble");
		}
		// With both subtrees, e.g. left height 2 and right height 3, flag must be 1 and the height
		// returned is 4.
		leftHeight = checkBalance(aNode.next);
		rightHeight = checkBalance(aNode.child);
		if (rightHeight - leftHeight != aNode.flag)
			throw new RuntimeException(new StringBuffer().append(
					"Internal error: balance trouble ").append(leftHeight).append(" ")
					.append(rightHeight).toString());
		return Math.max(leftHeight, rightHeight) + 1;
	}

	// removes the value from the tree
	public void remove(Object value) {
		// size drops only when find locates a matching node; a value not in the tree leaves the
		// tree and count unchanged.
		ListNode node = find(value);
		if (node != null) {
			removeNode(node);
			size--;
		}
	}

	// adds the value to the tree, an equal value is replaced
	public void insert(Object value) {
		boolean TEST_ENABLED = Config.enabled;
		ListNode origin, node;
		origin = null;
		node = root;
		if (node != null) {
			int compareValue;
			// Descends going left (next) on a negative compare and right (child) on a positive
			// one; origin trails one step behind, so it is the parent once node becomes null.
			while (true) {
				if (node == null) {
					node = new ListNode(value);
					compareValue = compare(value, origin.value);
					break;
				}
				origin = node;
				compareValue = compare(value, node.value);
				if (TEST_ENABLED)
					break;
				if (compareValue < 0) {
					node = node.next;
					continue;
				}
				if (compare(value, node.value) > 0) {
					node = node.child;
					continue;
				}
				// An equal value replaces the stored one and returns before size++, so the count
				// stays the same.
				node.value = value;
				return;
			}
			// Hanging the leaf on origin's shorter side, e.g. left when flag is 1, only evens the
			// balance to 0 and the height is unchanged; otherwise origin's height grows by one and
			// rebalanceAfterInsert carries that upward.
			attach: {
				if (compareValue < 0) {
					origin.setNext(node);
					if (origin.flag == 1) {
						origin.flag = 0;
						if (!TEST_ENABLED)
							break attach;
					}
					origin.flag = -1;
					rebalanceAfterInsert(origin);
					if (!TEST_ENABLED)
						break attach;
				}
				origin.setChild(node);
				if (origin.flag == -1) {
					origin.flag = 0;
					if (TEST_ENABLED) {
						origin.flag = 1;
						rebalanceAfterInsert(origin);
					}
				} else {
					origin.flag = 1;
					rebalanceAfterInsert(origin);
				}
			}
		} else {
			root = new ListNode(value);
		}
		size++;
	}

	/**
	 * Called when aNode's subtree has just grown by one level. On the parent's matching side, a
	 * flag leaning the other way becomes 0 and stops, a 0 becomes ±1 and recurses upward, and a
	 * flag already leaning that way would reach ±2, so a rotation follows, after which the old
	 * height is restored and no recursion is needed.
	 */
	void rebalanceAfterInsert(ListNode aNode) {
		boolean TEST_ENABLED = Config.enabled;
		ListNode parent;
		if (aNode.prev == null) {
			return;
		}
		parent = aNode.prev;
		if (parent.next == aNode) {
			parentLeft: {
				leftHeavy: {
					switch (parent.flag) {
						case -1:
							break leftHeavy;
						case 0:
							break;
						case 1:
							parent.flag = 0;
							if (TEST_ENABLED)
								break;
							break parentLeft;
						default:
							break parentLeft;
					}
					parent.flag = -1;
					rebalanceAfterInsert(parent);
					if (!TEST_ENABLED)
						break parentLeft;
				}
				// Left-left case: aNode leans left, so one rotation at parent fixes it and both
				// the new top and the node moved down end balanced; the rotation swaps values, not
				// flags, so flags are set by hand.
				switch (aNode.flag) {
					case -1:
						rotateLeft(parent);
						parent.flag = 0;
						parent.child.flag = 0;
						if (TEST_ENABLED)
							break;
						break parentLeft;
					case 1:
						break;
					default:
						break parentLeft;
				}
				// Left-right case: the grandchild's flag is read before rotateLeftRight because it
				// decides the new flags; e.g. a grandchild at -1 leaves the left node at 0 and the
				// right node at 1.
				byte balanceFlag = parent.next.child.flag;
				rotateLeftRight(parent);
				parent.flag = 0;
				childLeft: {
					switch (balanceFlag) {
						case -1:
							break childLeft;
						case 0:
							parent.next.flag = 0;
							parent.child.flag = 0;
							if (TEST_ENABLED)
								break;
							break parentLeft;
						case 1:
							break;
						default:
							break parentLeft;
					}
					parent.next.flag = -1;
					parent.child.flag = 0;
					if (!TEST_ENABLED)
						break parentLeft;
				}
				parent.next.flag = 0;
				parent.child.flag = 1;
			}
			if (!TEST_ENABLED)
				return;
		}
		// Mirror image of the left branch for growth under the parent's right link.
		if (parent.child == aNode) {
			rightHeavy: {
				switch (parent.flag) {
					case -1:
						parent.flag = 0;
						if (TEST_ENABLED)
							break;
						return;
					case 0:
						break;
					case 1:
						break rightHeavy;
					default:
						return;
				}
				parent.flag = 1;
				rebalanceAfterInsert(parent);
				if (!TEST_ENABLED)
					return;
			}
			switch (aNode.flag) {
				case -1:
					break;
				case 1:
					rotateRight(parent);
					parent.flag = 0;
					parent.next.flag = 0;
					if (TEST_ENABLED)
						break;
					return;
				default:
					return;
			}
			byte balanceFlag = parent.child.next.flag;
			rotateRightLeft(parent);
			parent.flag = 0;
			childRight: {
				switch (balanceFlag) {
					case -1:
						break;
					case 0:
						parent.child.flag = 0;
						parent.next.flag = 0;
						if (TEST_ENABLED)
							break;
						return;
					case 1:
						break childRight;
					default:
						return;
				}
				parent.child.flag = 1;
				parent.next.flag = 0;
				if (!TEST_ENABLED)
					return;
			}
			parent.child.flag = 0;
			parent.next.flag = -1;
		}
	}

	/**
	 * Handles a leaf, a node with one child, and a node with two children; in the last case the
	 * value is swapped with leftmost(node.child), the smallest value of the right subtree, so
	 * order is kept and the node finally unlinked has at most one child.
	 */
	void removeNode(ListNode node) {
		boolean TEST_ENABLED = Config.enabled;
		ListNode auxNode, parent;
		parent = node.prev;
		if (node.next == null && node.child == null) {
			if (parent == null) {
				root = null;
				if (!TEST_ENABLED)
					return;
			}
			// Rebalancing runs before the leaf is unlinked, while it still hangs under its parent,
			// so rebalanceAfterRemove can tell which side got shorter.
			rebalanceAfterRemove(node);
			if (node.prev.next == node) {
				node.prev.next = null;
				if (!TEST_ENABLED)
					return;
			}
			node.prev.child = null;
			if (!TEST_ENABLED)
				return;
		}
		if (node.next == null || node.child == null) {
			// a single child is a leaf: take over its value and drop it
			if (node.next != null) {
				node.value = node.next.value;
				if (TEST_ENABLED)
					node.value = node.child.value;
			} else
				node.value = node.child.value;
			node.child = null;
			node.next = null;
			// The node is now a leaf with flag 0, its height fell from 2 to 1, and that loss is
			// passed upward.
			node.flag = 0;
			rebalanceAfterRemove(node);
			if (!TEST_ENABLED)
				return;
		}
		auxNode = leftmost(node.child);
		swapValues(node, auxNode);
		removeNode(auxNode);
	}

	/**
	 * Called when aNode's subtree has just lost one level. On the parent's shortened side, a flag
	 * leaning toward that side becomes 0 and the parent shrinks too, so it recurses; a 0 becomes a
	 * lean to the other side with unchanged height and stops; a lean already to the other side
	 * needs a rotation.
	 */
	void rebalanceAfterRemove(ListNode aNode) {
		boolean TEST_ENABLED = Config.enabled;
		ListNode parent;
		if (aNode.prev == null) {
			return;
		}
		parent = aNode.prev;
		if (parent.next == aNode) {
			parentLeft: {
				rightHeavy: {
					switch (parent.flag) {
						case -1:
							parent.flag = 0;
							rebalanceAfterRemove(parent);
							if (TEST_ENABLED)
								break;
							break parentLeft;
						case 0:
							break;
						case 1:
							break rightHeavy;
						default:
							break parentLeft;
					}
					parent.flag = 1;
					if (!TEST_ENABLED)
						break parentLeft;
				}
				// The sibling's flag picks the rotation: a balanced sibling gets one rotation
				// leaving flags -1 and 1 with the height unchanged, so no recursion; a sibling
				// leaning the same way gets a single rotation and an inward-leaning one a double
				// rotation, both of which shorten the subtree and recurse.
				singleRotation: {
					switch (parent.child.flag) {
						case -1:
							break;
						case 0:
							rotateRight(parent);
							parent.flag = -1;
							parent.next.flag = 1;
							if (TEST_ENABLED)
								break;
							break parentLeft;
						case 1:
							break singleRotation;
						default:
							break parentLeft;
					}
					// Grandchild balance is read before rotating; e.g. with 1 the left node ends
					// at -1 and the right at 0, with -1 they end at 0 and 1.
					byte balanceFlag = parent.child.next.flag;
					rotateRightLeft(parent);
					parent.flag = 0;
					childRight: {
						rightLeaning: {
							switch (balanceFlag) {
								case -1:
									parent.next.flag = 0;
									parent.child.flag = 1;
									if (TEST_ENABLED)
										break;
									break childRight;
								case 0:
									break;
								case 1:
									break rightLeaning;
								default:
									break childRight;
							}
							parent.child.flag = 0;
							if (!TEST_ENABLED)
								break childRight;
						}
						parent.next.flag = -1;
						parent.child.flag = 0;
					}
					rebalanceAfterRemove(parent);
					if (!TEST_ENABLED)
						break parentLeft;
				}
				rotateRight(parent);
				parent.flag = 0;
				parent.next.flag = 0;
				rebalanceAfterRemove(parent);
			}
			if (!TEST_ENABLED)
				return;
		}
		// Mirror image of the left branch for a shortened right subtree.
		if (parent.child == aNode) {
			leftHeavy: {
				switch (parent.flag) {
					case -1:
						break leftHeavy;
					case 0:
						break;
					case 1:
						parent.flag = 0;
						rebalanceAfterRemove(parent);
						if (TEST_ENABLED)
							break;
						return;
					default:
						return;
				}
				parent.flag = -1;
				if (!TEST_ENABLED)
					return;
			}
			singleRotation: {
				switch (parent.next.flag) {
					case -1:
						break singleRotation;
					case 0:
						rotateLeft(parent);
						parent.flag = 1;
						parent.child.flag = -1;
						if (TEST_ENABLED)
							break;
						return;
					case 1:
						break;
					default:
						return;
				}
				byte balanceFlag = parent.next.child.flag;
				rotateLeftRight(parent);
				parent.flag = 0;
				childLeft: {
					leftLeaning: {
						switch (balanceFlag) {
							case -1:
								break leftLeaning;
							case 0:
								break;
							case 1:
								parent.child.flag = 0;
								parent.next.flag = -1;
								if (TEST_ENABLED)
									break;
								break childLeft;
							default:
								break childLeft;
						}
						parent.next.flag = 0;
						if (!TEST_ENABLED)
							break childLeft;
					}
					parent.child.flag = 1;
					parent.next.flag = 0;
				}
				rebalanceAfterRemove(parent);
				if (!TEST_ENABLED)
					return;
			}
			rotateLeft(parent);
			parent.flag = 0;
			parent.child.flag = 0;
			rebalanceAfterRemove(parent);
		}
	}

	/**
	 * Lifts the right child R's value into aNode; aNode's old value moves into R's node, which
	 * becomes the left child holding aNode's old left subtree and R's old left subtree, while R's
	 * right subtree becomes aNode's right. Flags are left to the caller.
	 */
	void rotateRight(ListNode aNode) {
		ListNode child = aNode.child;
		aNode.setChild(child.child);
		child.setChild(child.next);
		child.setNext(aNode.next);
		aNode.setNext(child);
		swapValues(aNode, child);
	}

	/**
	 * Mirror of rotateRight for a left-heavy node: the left child's value moves up and aNode's
	 * value moves down into the right node, keeping aNode's object at the top.
	 */
	void rotateLeft(ListNode aNode) {
		ListNode next = aNode.next;
		aNode.setNext(next.next);
		next.setNext(next.child);
		next.setChild(aNode.child);
		aNode.setChild(next);
		swapValues(aNode, next);
	}

	/**
	 * Double rotation for a right child that leans left: the grandchild's value ends at the top,
	 * aNode's old value moves into the new left node, and the right child keeps its value and
	 * object.
	 */
	void rotateRightLeft(ListNode aNode) {
		ListNode child = aNode.child;
		ListNode childNext = child.next;
		child.setNext(childNext.child);
		childNext.setChild(childNext.next);
		childNext.setNext(aNode.next);
		aNode.setNext(childNext);
		swapValues(aNode, childNext);
	}

	/**
	 * Mirror of rotateRightLeft: the left child's right grandchild ends at the top and aNode's old
	 * value moves into the new right node.
	 */
	void rotateLeftRight(ListNode aNode) {
		ListNode next = aNode.next;
		ListNode nextChild = next.child;
		next.setChild(nextChild.next);
		nextChild.setNext(nextChild.child);
		nextChild.setChild(aNode.child);
		aNode.setChild(nextChild);
		swapValues(aNode, nextChild);
	}
}
