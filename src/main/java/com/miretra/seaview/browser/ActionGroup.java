package com.miretra.seaview.browser;

import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.EntryHandler;
import com.miretra.widgets.actions.MenuEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of menu entries by id, made by the action factory that a subclass sets, each with its
 * handler.
 */
public abstract class ActionGroup implements BrowserActions {

	protected ActionFactory actionFactory;

	private final Map actions = new HashMap();

	/**
	 * Makes the entry and keeps it under the id.
	 * @param iconName the icon's name in the factory's palette, or null for none
	 */
	protected MenuEntry addAction(String id, String text, String iconName, EntryHandler handler) {
		MenuEntry entry = actionFactory.createAction(text, iconName);
		entry.setHandler(handler);
		actions.put(id, entry);
		return entry;
	}

	public MenuEntry getAction(String id) {
		return (MenuEntry)actions.get(id);
	}
}
