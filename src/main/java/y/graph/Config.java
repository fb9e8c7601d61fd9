package y.graph;

import java.util.AbstractSequentialList;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose cells ({@link ListCell}) can be kept and used to remove or insert in
 * constant time. It also serves as stack and queue.
 */
public class Config extends AbstractSequentialList {

	/**
	 * Global switches that the library's loops and branches read (and some debug paths flip).
	 * They start out false.
	 */
	public static boolean enabled, flag, debug, debugMode, do_, active, flipped, stateFlag, swapOnTie,
			toggle, toggled, traceFlag;

	ListCell head;
	ListCell tail;
	int size;

	public Config() {
	}

	/** Creates a list holding the elements the cursor walks over. */
	public Config(NodeIterator c) {
		for (; c.ok(); c.next()) {
			addLast(c.current());
		}
	}

	/** Creates a list holding the elements of the collection. */
	public Config(Collection c) {
		for (Iterator it = c.iterator(); it.hasNext();) {
			addLast(it.next());
		}
	}

	/** Creates a list holding the elements of the array. */
	public Config(Object[] a) {
		for (int i = 0; i < a.length; i++) {
			addLast(a[i]);
		}
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/** Appends the value; always true. */
	public boolean add(Object o) {
		addLast(o);
		return true;
	}

	/** Appends the value and returns its cell. */
	public ListCell addLast(Object o) {
		return insertCellAfter(new ListCell(o), tail);
	}

	/** Puts the value in front and returns its cell. */
	public ListCell addFirst(Object o) {
		return insertCellAfter(new ListCell(o), null);
	}

	/** Same as {@link #addLast(Object)}. */
	public ListCell append(Object o) {
		return addLast(o);
	}

	/** Pushes the value onto the front, as a stack. */
	public ListCell push(Object o) {
		return addFirst(o);
	}

	/** Inserts the value before the given cell (at the end when the cell is null). */
	public ListCell insertBefore(Object o, ListCell ref) {
		return insertCellAfter(new ListCell(o), ref == null ? tail : ref.prev);
	}

	/** Inserts the value after the given cell (at the front when the cell is null). */
	public ListCell insertAfter(Object o, ListCell ref) {
		return insertCellAfter(new ListCell(o), ref);
	}

	ListCell insertCellAfter(ListCell c, ListCell ref) {
		ListCell succ = ref == null ? head : ref.next;
		c.prev = ref;
		c.next = succ;
		if (ref == null) {
			head = c;
		} else {
			ref.next = c;
		}
		if (succ == null) {
			tail = c;
		} else {
			succ.prev = c;
		}
		size++;
		modCount++;
		return c;
	}

	/** Unlinks the cell from this list and returns its value. */
	public Object removeCell(ListCell c) {
		if (c.prev == null) {
			head = c.next;
		} else {
			c.prev.next = c.next;
		}
		if (c.next == null) {
			tail = c.prev;
		} else {
			c.next.prev = c.prev;
		}
		c.prev = c.next = null;
		size--;
		modCount++;
		return c.info;
	}

	/** Appends all values of the other list, in order; the other list is left as it is. */
	public void append(Config other) {
		appendAll((Collection) java.util.Arrays.asList(other.toArray()));
	}

	/** Links a cell that is in no list at the end of this list. */
	public ListCell append(ListCell c) {
		return insertCellAfter(c, tail);
	}

	/** Same as {@link #append(ListCell)}. */
	public ListCell addLastCell(ListCell c) {
		return append(c);
	}

	/** Same as {@link #removeCell(ListCell)}. */
	public Object detach(ListCell c) {
		return removeCell(c);
	}

	/** Same as {@link #removeCell(ListCell)}; the cell can be linked in again. */
	public boolean remove(ListCell c) {
		removeCell(c);
		return true;
	}

	/** Links a cell that was removed from this list back in, after the given cell. */
	public void insertCell(ListCell c, ListCell after) {
		insertCellAfter(c, after);
	}

	/** Removes the first cell holding an equal value; returns whether one was found. */
	public boolean remove(Object o) {
		ListCell c = findCell(o);
		if (c == null) {
			return false;
		}
		removeCell(c);
		return true;
	}

	/** Removes the value the cursor points to, which must come from {@link #cursor()}. */
	public void removeAt(NodeIterator c) {
		removeCell(((ListCursor) c).cell);
	}

	/** Returns the first cell holding an equal value, or null. */
	public ListCell findCell(Object o) {
		for (ListCell c = head; c != null; c = c.next) {
			if (o == null ? c.info == null : o.equals(c.info)) {
				return c;
			}
		}
		return null;
	}

	/** Returns the first value. */
	public Object first() {
		if (head == null) {
			throw new NoSuchElementException();
		}
		return head.info;
	}

	/** Returns the last value. */
	public Object last() {
		if (tail == null) {
			throw new NoSuchElementException();
		}
		return tail.info;
	}

	/** Removes and returns the first value. */
	public Object pop() {
		return removeCell(head);
	}

	/** Removes and returns the last value. */
	public Object popLast() {
		return removeCell(tail);
	}

	/** Same as {@link #pop()}. */
	public Object removeFirst() {
		return pop();
	}

	/** Same as {@link #popLast()}. */
	public Object removeLast() {
		return popLast();
	}

	public ListCell firstCell() {
		return head;
	}

	public ListCell lastCell() {
		return tail;
	}

	/** Returns the cell after the given one, or null. */
	public ListCell succCell(ListCell c) {
		return c.next;
	}

	/** Returns the cell after the given one, the first cell after the last. */
	public ListCell cyclicSucc(ListCell c) {
		return c.next == null ? head : c.next;
	}

	/** Returns the cell before the given one, the last cell before the first. */
	public ListCell cyclicPred(ListCell c) {
		return c.prev == null ? tail : c.prev;
	}

	/** Returns the cell at the given position. */
	public ListCell getCell(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		}
		ListCell c = head;
		for (int i = 0; i < index; i++) {
			c = c.next;
		}
		return c;
	}

	/** Same as get(index). */
	public Object elementAt(int index) {
		return getCell(index).info;
	}

	public void clear() {
		head = tail = null;
		size = 0;
		modCount++;
	}

	/** Moves all elements of the given list to the end of this one, leaving it empty. */
	public void splice(Config other) {
		if (other == this || other.head == null) {
			return;
		}
		if (tail == null) {
			head = other.head;
		} else {
			tail.next = other.head;
			other.head.prev = tail;
		}
		tail = other.tail;
		size += other.size;
		modCount++;
		other.clear();
	}

	/** Reverses the order of the elements. */
	public void reverse() {
		ListCell c = head;
		while (c != null) {
			ListCell n = c.next;
			c.next = c.prev;
			c.prev = n;
			c = n;
		}
		ListCell h = head;
		head = tail;
		tail = h;
		modCount++;
	}

	/** Sorts the values by the given comparator, or by their natural order when it is null. */
	public void sort(Comparator comp) {
		Object[] a = toArray();
		if (comp == null) {
			java.util.Arrays.sort(a);
		} else {
			java.util.Arrays.sort(a, comp);
		}
		ListCell c = head;
		for (int i = 0; i < a.length; i++, c = c.next) {
			c.info = a[i];
		}
	}

	/** Sorts the values by their natural order. */
	public void sort() {
		sort(null);
	}

	/** Removes each value that equals the value before it, so runs of equal values keep one. */
	public void compact() {
		for (ListCell c = head; c != null && c.next != null;) {
			Object a = c.info, b = c.next.info;
			if (a == null ? b == null : a.equals(b)) {
				removeCell(c.next);
			} else {
				c = c.next;
			}
		}
	}

	/** Returns a cursor over the values, starting on the first. */
	public NodeIterator cursor() {
		return new ListCursor(head);
	}

	public ListIterator listIterator(int index) {
		return new ListItr(index);
	}

	public Object[] toArray() {
		Object[] a = new Object[size];
		int i = 0;
		for (ListCell c = head; c != null; c = c.next) {
			a[i++] = c.info;
		}
		return a;
	}

	/** Cursor over the cells of this list. */
	class ListCursor implements NodeIterator {
		ListCell cell;

		ListCursor(ListCell start) {
			cell = start;
		}

		public boolean ok() {
			return cell != null;
		}

		public void next() {
			if (cell != null) {
				cell = cell.next;
			}
		}

		public void prev() {
			if (cell != null) {
				cell = cell.prev;
			}
		}

		public void toFirst() {
			cell = head;
		}

		public void toLast() {
			cell = tail;
		}

		public Object current() {
			return cell.info;
		}

		public int size() {
			return size;
		}
	}

	/** Cursor over the cells of this list that casts its values to nodes and edges. */
	class ElementCursor extends ListCursor implements NodeCursor, EdgeCursor {
		ElementCursor(ListCell start) {
			super(start);
		}

		public Node node() {
			return (Node) cell.info;
		}

		public Edge edge() {
			return (Edge) cell.info;
		}
	}

	private class ListItr implements ListIterator {
		ListCell nextCell;
		ListCell lastReturned;
		int nextIndex;
		int expected = modCount;

		ListItr(int index) {
			if (index < 0 || index > size) {
				throw new IndexOutOfBoundsException("index " + index + ", size " + size);
			}
			nextCell = index == size ? null : getCell(index);
			nextIndex = index;
		}

		void check() {
			if (expected != modCount) {
				throw new ConcurrentModificationException();
			}
		}

		public boolean hasNext() {
			return nextIndex < size;
		}

		public Object next() {
			check();
			if (nextCell == null) {
				throw new NoSuchElementException();
			}
			lastReturned = nextCell;
			nextCell = nextCell.next;
			nextIndex++;
			return lastReturned.info;
		}

		public boolean hasPrevious() {
			return nextIndex > 0;
		}

		public Object previous() {
			check();
			if (nextIndex == 0) {
				throw new NoSuchElementException();
			}
			nextCell = nextCell == null ? tail : nextCell.prev;
			lastReturned = nextCell;
			nextIndex--;
			return lastReturned.info;
		}

		public int nextIndex() {
			return nextIndex;
		}

		public int previousIndex() {
			return nextIndex - 1;
		}

		public void remove() {
			check();
			if (lastReturned == null) {
				throw new IllegalStateException();
			}
			if (lastReturned == nextCell) {
				nextCell = nextCell.next;
			} else {
				nextIndex--;
			}
			removeCell(lastReturned);
			lastReturned = null;
			expected = modCount;
		}

		public void set(Object o) {
			if (lastReturned == null) {
				throw new IllegalStateException();
			}
			lastReturned.info = o;
		}

		public void add(Object o) {
			check();
			insertCellAfter(new ListCell(o), nextCell == null ? tail : nextCell.prev);
			nextIndex++;
			lastReturned = null;
			expected = modCount;
		}
	}

	/** Lists are equal only to themselves. */
	public boolean equals(Object o) {
		return o == this;
	}

	public int hashCode() {
		return System.identityHashCode(this);
	}

	/** Same as {@link #first()}. */
	public Object getFirst() {
		return first();
	}

	/** Same as {@link #last()}. */
	public Object getLast() {
		return last();
	}

	/** Same as {@link #first()}. */
	public Object peekFirst() {
		return first();
	}

	/** Same as {@link #pop()}. */
	public Object dropFirst() {
		return pop();
	}

	/** Same as {@link #pop()}. */
	public Object popFirst() {
		return pop();
	}

	/** Same as {@link #popLast()}. */
	public Object dropLast() {
		return popLast();
	}

	/** Returns the value of the given cell. */
	public Object valueAt(ListCell c) {
		return c.info;
	}

	/** Sets the value of the given cell. */
	public void setValue(ListCell c, Object value) {
		c.info = value;
	}

	/** Same as {@link #succCell(ListCell)}. */
	public ListCell next(ListCell c) {
		return c.next;
	}

	/** Same as {@link #succCell(ListCell)}. */
	public ListCell nextCell(ListCell c) {
		return c.next;
	}

	/** Returns the cell before the given one, or null. */
	public ListCell previous(ListCell c) {
		return c.prev;
	}

	/** Same as {@link #cyclicSucc(ListCell)}. */
	public ListCell nextCyclic(ListCell c) {
		return cyclicSucc(c);
	}

	/** Same as {@link #removeCell(ListCell)}. */
	public Object unlink(ListCell c) {
		return removeCell(c);
	}

	/** Same as {@link #cursor()}. */
	public NodeIterator elements() {
		return cursor();
	}

	/** Same as {@link #cursor()}. */
	public NodeIterator nodeIterator() {
		return cursor();
	}

	/** Appends the elements the cursor walks over. */
	public void appendAll(NodeIterator c) {
		for (; c.ok(); c.next()) {
			addLast(c.current());
		}
	}

	/** Appends the elements of the collection. */
	public void appendAll(Collection c) {
		addAll(c);
	}

	/** Same as {@link #sort(Comparator)}. */
	public void sortBy(Comparator comp) {
		sort(comp);
	}
}
