package y.graph;

/**
 * A cell of a {@link Config} list: holds one value and links to its neighbours.
 */
public class ListCell {

	ListCell prev;
	ListCell next;
	Object info;

	ListCell(Object info) {
		this.info = info;
	}

	/** Returns the value held by this cell. */
	public Object getInfo() {
		return info;
	}

	/** Sets the value held by this cell. */
	public void setInfo(Object info) {
		this.info = info;
	}

	/** Same as {@link #getInfo()}. */
	public Object getValue() {
		return info;
	}

	/** Same as {@link #setInfo(Object)}. */
	public void setValue(Object info) {
		this.info = info;
	}

	/** Returns the next cell, or null for the last cell. */
	public ListCell succ() {
		return next;
	}

	/** Returns the previous cell, or null for the first cell. */
	public ListCell pred() {
		return prev;
	}

	/** Same as {@link #succ()}. */
	public ListCell next() {
		return next;
	}

	/** Same as {@link #succ()}. */
	public ListCell getNext() {
		return next;
	}

	/** Same as {@link #succ()}. */
	public ListCell nextCell() {
		return next;
	}

	/** Same as {@link #pred()}. */
	public ListCell prev() {
		return prev;
	}

	/** Same as {@link #pred()}. */
	public ListCell previous() {
		return prev;
	}

	/** Same as {@link #pred()}. */
	public ListCell getPrev() {
		return prev;
	}

	/** Same as {@link #getInfo()}. */
	public Object value() {
		return info;
	}

	/** Same as {@link #getInfo()}. */
	public Object info() {
		return info;
	}

	/** Same as {@link #getInfo()}. */
	public Object getItem() {
		return info;
	}

	/** Same as {@link #getInfo()}. */
	public Object getElement() {
		return info;
	}

	/** Same as {@link #getInfo()}. */
	public Object element() {
		return info;
	}

	/** Same as {@link #getInfo()}. */
	public Object get() {
		return info;
	}

	/** Same as {@link #getInfo()}. */
	public Object data() {
		return info;
	}

	/** Same as {@link #getInfo()}. */
	public Object getData() {
		return info;
	}

	/** Same as {@link #setInfo(Object)}. */
	public void setData(Object info) {
		this.info = info;
	}

	/** Same as {@link #setInfo(Object)}. */
	public void setItem(Object info) {
		this.info = info;
	}
}
