package com.miretra.seaview.browser;

import com.miretra.foundation.model.Element2;

/**
 * An event of the browser: a change of a given kind (such as the module icons being switched on),
 * or a move to a target item, sent by a source.
 */
public class BrowserEvent {

	private final Object source;
	private final Element2 target;
	private final int kind;

	/**
	 * An event of that kind, with no source or target.
	 */
	public BrowserEvent(int kind) {
		this(null, null, kind);
	}

	/**
	 * A move of the source to the target item.
	 */
	public BrowserEvent(Object source, Element2 target) {
		this(source, target, 0);
	}

	private BrowserEvent(Object source, Element2 target, int kind) {
		this.source = source;
		this.target = target;
		this.kind = kind;
	}

	public Object getSource() {
		return source;
	}

	/** @return the item moved to, or null */
	public Element2 getTarget() {
		return target;
	}

	public int getKind() {
		return kind;
	}
}
