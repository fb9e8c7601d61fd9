/*
 * Exercises the heaps, the AVL tree and the node queues of this package through inserts, key
 * decreases and removals, checking which element each one hands out next.
 */
package app.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeMap;

class CollectionsTest {

    /**
     * Compares through Comparable, so every key in one structure must be comparable to the others.
     */
    private static final Comparator NATURAL = (a, b) -> ((Comparable) a).compareTo(b);

    @Test
    void heapsHandOutTheSmallestKeyFirst() {
        BinaryHeap heap = new BinaryHeap(2, NATURAL);
        int[] keys = {5, 1, 4, 2, 3};
        BinaryHeap.HeapNode four = null;
        for (int i = 0; i < keys.length; i++) {
            BinaryHeap.HeapNode hn = heap.insert(Integer.valueOf(keys[i]), "v" + keys[i]);
            if (keys[i] == 4) {
                four = hn;
            }
        }
        // Lowering key 4 to 0 puts it below 1, so v4 comes out first; after removing it v1 is
        // next, and 5 inserts minus 1 removal leave 4.
        heap.decreaseKey(four, Integer.valueOf(0));
        assertEquals("v4", heap.peek().value);
        heap.remove(heap.peek());
        assertEquals("v1", heap.peek().value);
        assertEquals(4, heap.size());

        DoubleHeap dh = new DoubleHeap(1);
        dh.add(2.5, "b");
        DoubleHeap.HeapNode a = dh.add(3.5, "a");
        dh.add(1.5, "c");
        // a drops from 3.5 to 0.5, below c at 1.5.
        dh.decreaseKey(a, 0.5);
        assertEquals("a", dh.peek().value);
        assertTrue(dh.checkHeap());
    }

    @Test
    void avlTreeKeepsValuesSortedThroughInsertsAndRemovals() {
        AvlTree tree = new AvlTree(NATURAL);
        for (int i = 0; i < 50; i++) {
            // Since 37 and 50 share no factor, i*37 mod 50 for i from 0 to 49 gives each of 0 to
            // 49 once in scattered order; removing 0 and 25 leaves 48 keys with 1 the least.
            tree.insert(Integer.valueOf((i * 37) % 50));
        }
        tree.remove(Integer.valueOf(0));
        tree.remove(Integer.valueOf(25));
        assertEquals(48, tree.size());
        assertFalse(tree.contains(Integer.valueOf(25)));
        assertEquals(Integer.valueOf(1), tree.first());
        int prev = -1;
        for (y.graph.NodeIterator it = tree.entries(); it.ok(); it.next()) {
            int v = ((Integer) it.current()).intValue();
            // Strictly rising values show the entries are sorted and hold no duplicates.
            assertTrue(v > prev);
            prev = v;
        }
    }

    @Test
    void nodeQueuesPollByPriorityAndFollowKeyChanges() {
        Graph g = new Graph();
        Node[] n = new Node[4];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
        }
        BucketQueue bq = new BucketQueue(g, 10);
        bq.insert(n[0], 7);
        bq.insert(n[1], 3);
        bq.insert(n[2], 9);
        // n[2] drops from 9 to 1, below n[1] at 3 and n[0] at 7, so the polls give n[2] then n[1].
        bq.decreaseKey(n[2], 1);
        assertSame(n[2], bq.poll());
        assertSame(n[1], bq.poll());
        assertFalse(bq.contains(n[1]));

        NodeDoubleQueue dq = new NodeDoubleQueue(g);
        dq.put(n[0], 2.0);
        dq.put(n[3], 1.0);
        // n[0] drops from 2.0 to 0.5, below n[3] at 1.0.
        dq.update(n[0], 0.5);
        assertSame(n[0], dq.poll());
        assertSame(n[3], dq.peek());

        NodeMap values = g.createNodeMap();
        PriorityNodeSet set = new PriorityNodeSet(values);
        set.insert(n[0], 4);
        set.insert(n[1], 2);
        set.insert(n[2], 6);
        // n[2] drops from 6 to 1, so it is polled first and n[1] at 2 becomes the least.
        set.decreaseKey(n[2], 1);
        assertSame(n[2], set.poll());
        assertSame(n[1], set.getMinNode());
        assertTrue(set.contains(n[0]) && !set.contains(n[2]));
    }

    @Test
    void comparatorNodeQueuePollsByTheObjectsGivenWithTheNodes() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode();
        ComparatorNodeQueue queue = new ComparatorNodeQueue(g, NATURAL);
        // Order follows the strings given with the nodes: b carries "a", so b comes out before a.
        queue.put(a, "b");
        queue.put(b, "a");
        assertEquals("a", queue.peekValue());
        assertSame(b, queue.poll());
        assertSame(a, queue.poll());
    }
}
