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
	private final Element2 host;
	private final Object options;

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
		this(source, target, null, kind, null);
	}

	/**
	 * A move of the source to the target item, shown within the host item, with the view's options.
	 */
	public BrowserEvent(Object source, Element2 target, Element2 host, Object options) {
		this(source, target, host, 0, options);
	}

	/**
	 * A move of the source to the target item within the host item, of that kind, with options.
	 */
	public BrowserEvent(Object source, Element2 target, Element2 host, int kind, Object options) {
		this.source = source;
		this.target = target;
		this.host = host;
		this.kind = kind;
		this.options = options;
	}

	public Object getSource() {
		return source;
	}

	/** @return the item moved to, or null */
	public Element2 getTarget() {
		return target;
	}

	/** @return the item that holds the target in the view, or null */
	public Element2 getHostElement() {
		return host;
	}

	/** @return the options of the view that sent the event, or null */
	public Object getOptions() {
		return options;
	}

	public int getKind() {
		return kind;
	}
}
