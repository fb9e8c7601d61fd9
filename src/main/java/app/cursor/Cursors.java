/*
 * Static factory methods that adapt between java.util collections and iterators and the graph
 * cursor types imported here. Collections are wrapped as forward-only cursors, cursors are exposed
 * as forward or reverse Iterators, two cursors are chained into one, and a cursor's remaining
 * elements can be copied into an array. The collection wrappers pull elements lazily from the
 * collection's own Iterator, so they only move forward and their backward and end operations
 * throw. The chained cursor and both iterators hold the cursors they are given and move them, so
 * callers share cursor position with them.
 */
package app.cursor;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;

public final class Cursors {

    private Cursors() {
        //prevents object creation
    }

    /**
     * Copies elements from the cursor's current position onward into result, starting at index 0,
     * and advances the cursor until it is no longer valid. The cursor is not reset first, so
     * elements it has already passed are not copied. When result is null, an array of size() is
     * allocated; for example, a fresh three-element cursor gives a length-3 array. A supplied
     * array shorter than the remaining elements throws ArrayIndexOutOfBoundsException, and a
     * longer one keeps its trailing entries untouched.
     */
    public static Object[] toArray(NodeIterator cursor, Object[] result) {
        int checkFlag = AbstractDataReader.checkFlag;
        if (result == null) {
            result = new Object[cursor.size()];
        }
        int i = 0;
        while (cursor.valid()) {
            if (checkFlag != 0) {
                return result;
            }
            result[i] = cursor.current();
            i++;
            cursor.next();
            if (checkFlag != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * The cursor keeps a reference to c rather than a copy, so size() and every reset see the
     * collection's contents at that moment.
     */
    public static NodeIterator forCollection(Collection c) {
        return new CollectionCursor(c);
    }

    /**
     * Elements are cast to Edge only when read, so a non-Edge element fails with
     * ClassCastException at that read rather than here.
     */
    public static EdgeCursor forKeyedCollection(Collection c) {
        return new CollectionKeyedCursor(c);
    }

    /**
     * As with forKeyedCollection, the cast to Node happens only when an element is read.
     */
    public static NodeCursor forCollectionEntries(Collection c) {
        return new CollectionEntryCursor(c);
    }

    public static Iterator asIterator(NodeIterator hc) {
        return new CursorIterator(hc);
    }

    /**
     * The reverse iterator moves the cursor to its end as soon as it is built, so a cursor from
     * forCollection throws UnsupportedOperationException here.
     */
    public static Iterator asReverseIterator(NodeIterator hc) {
        return new ReverseIterator(hc);
    }

    /**
     * Both cursors are reset on construction and are then moved by the returned cursor.
     */
    public static NodeIterator concatenate(NodeIterator first, NodeIterator second) {
        return new ConcatCursor(first, second);
    }

    /**
     * Chains two cursors into one sequence; current points at whichever of cursor1 or cursor2 is
     * being traversed, and crossing the boundary rewinds the cursor being entered.
     */
    private static class ConcatCursor implements NodeIterator {

        private final NodeIterator cursor1;
        private final NodeIterator cursor2;
        private NodeIterator current;

        public ConcatCursor(NodeIterator cursor1, NodeIterator cursor2) {
            this.cursor1 = cursor1;
            this.cursor2 = cursor2;
            reset();
        }

        public boolean ok() {
            return valid();
        }

        public void prev() {
            back();
        }

        public void toFirst() {
            reset();
        }

        public void toLast() {
            toEnd();
        }

        /**
         * Rewinds both cursors and starts on cursor1 if it has an element, else on cursor2, so an
         * empty first cursor is skipped. For example, with first empty and second holding x,
         * current() returns x.
         */
        public void reset() {
            cursor1.reset();
            cursor2.reset();
            if (cursor1.valid()) {
                current = cursor1;
                if (AbstractDataReader.checkFlag == 0) {
                    return;
                }
            }
            current = cursor2;
        }

        /**
         * Mirrors reset: it lands on cursor2's last element, or on cursor1's last element when
         * cursor2 is empty.
         */
        public void toEnd() {
            cursor1.toEnd();
            cursor2.toEnd();
            if (cursor2.valid()) {
                current = cursor2;
                if (AbstractDataReader.checkFlag == 0) {
                    return;
                }
            }
            current = cursor1;
        }

        /**
         * Moves within the current cursor. Running off the end of cursor1 switches to cursor2 from
         * its start, while running off cursor2 leaves the whole cursor invalid. With first holding
         * a and second holding b, next from a lands on b.
         */
        public void next() {
            current.next();
            if (!current.valid()) {
                if (current == cursor1) {
                    current = cursor2;
                    cursor2.reset();
                }
            }
        }

        /**
         * Backward counterpart of next: stepping before cursor2's first element continues from
         * cursor1's last element.
         */
        public void back() {
            current.back();
            if (!current.valid()) {
                if (current == cursor2) {
                    current = cursor1;
                    cursor1.toEnd();
                }
            }
        }

        public boolean valid() {
            return current.valid();
        }

        public void nextWrapping() {
            next();
            if (!valid()) {
                reset();
            }
        }

        public void previousWrapping() {
            back();
            if (!valid()) {
                toEnd();
            }
        }

        public Object current() {
            return current.current();
        }

        /**
         * The sum of both lengths, independent of the current position.
         */
        public int size() {
            return cursor1.size() + cursor2.size();
        }
    }

    //forward-only cursor over a collection, backed by the collection's iterator
    private static class CollectionCursor implements NodeIterator {

        private Collection collection;
        private Iterator iterator;
        /**
         * True when current holds an element already taken from iterator but not yet passed by
         * next; valid() counts that element even after the iterator is drained.
         */
        private boolean fetched;
        private Object current;

        public CollectionCursor(Collection cell) {
            this.collection = cell;
            reset();
        }

        /**
         * Takes at most one element from the iterator per position, so repeated current() calls
         * return the same element. Past the end, iterator.next() throws NoSuchElementException.
         */
        private Object fetch() {
            if (fetched) {
                return current;
            }
            fetched = true;
            return (current = iterator.next());
        }

        public Object current() {
            return fetch();
        }

        public boolean ok() {
            return valid();
        }

        public void prev() {
            back();
        }

        public void toFirst() {
            reset();
        }

        public void toLast() {
            toEnd();
        }

        /**
         * A next without a prior current() still consumes one element. Over a and b, calling next
         * twice leaves valid() false, and a current() call between the two would have returned b.
         */
        public void next() {
            fetch(); //fetches to avoid skipping
            fetched = false;
        }

        public boolean valid() {
            return fetched || iterator.hasNext();
        }

        public void back() {
            throw new UnsupportedOperationException("Not supported (Iterator-backed!)");
        }

        public int size() {
            return collection.size();
        }

        /**
         * Gets a fresh iterator and discards any fetched element, so traversal restarts at the
         * first element in the collection's iteration order.
         */
        public void reset() {
            iterator = collection.iterator();
            fetched = false;
        }

        public void toEnd() {
            throw new UnsupportedOperationException("Not supported (Iterator-backed)!");
        }

        /**
         * Forward wrapping works because reset replaces the iterator, while the backward
         * operations throw.
         */
        public void nextWrapping() {
            next();
            if (!valid()) {
                reset();
            }
        }

        public void previous() {
            throw new UnsupportedOperationException("Not supported (Iterator-backed!)");
        }
    }

    /**
     * Adapts a cursor to Iterator by reading current() and then advancing, so the following
     * hasNext reflects the advanced position.
     */
    private static final class CursorIterator implements Iterator {

        private final NodeIterator cursor;

        public CursorIterator(NodeIterator cursor) {
            this.cursor = cursor;
        }

        public boolean hasNext() {
            return cursor.valid();
        }

        public Object next() {
            if (cursor.valid()) {
                Object o = cursor.current();
                cursor.next();
                return o;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException("Removal not supported in Cursors!");
        }
    }

    /**
     * Yields elements from last to first by reading current() and then calling back. The cursor
     * must support toEnd and back.
     */
    private static final class ReverseIterator implements Iterator {

        private final NodeIterator cursor;

        public ReverseIterator(NodeIterator cursor) {
            this.cursor = cursor;
            cursor.toEnd();
        }

        public boolean hasNext() {
            return cursor.valid();
        }

        public Object next() {
            if (cursor.valid()) {
                Object o = cursor.current();
                cursor.back();
                return o;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException("Removal not supported in Cursors!");
        }
    }

    /**
     * Exposes collection elements as edges; both accessors cast the same current element.
     */
    private static final class CollectionKeyedCursor extends CollectionCursor implements EdgeCursor {

        CollectionKeyedCursor(Collection c) {
            super(c);
        }

        public Edge currentKey() {
            return (Edge) current();
        }

        public Edge edge() {
            return currentKey();
        }
    }

    /**
     * Exposes collection elements as nodes; both accessors cast the same current element.
     */
    private static final class CollectionEntryCursor extends CollectionCursor implements NodeCursor {

        CollectionEntryCursor(Collection c) {
            super(c);
        }

        public Node currentEntry() {
            return (Node) current();
        }

        public Node node() {
            return currentEntry();
        }
    }
}
