package com.miretra.seaview.browser;

import com.miretra.seaview.ProjectSource;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;

import javax.swing.Action;

/**
 * A menu action of the browser. Its level says what it needs: 0 nothing, 1 an open project,
 * 2 a project whose model is loaded. The browser's project actions switch it on and off as the
 * project changes.
 */
public abstract class BrowserAction extends BaseAction {

	protected final ProjectBrowser browser;
	private final int level;

	public BrowserAction(ProjectBrowser browser, MenuEntry entry, int level) {
		super(entry);
		this.browser = browser;
		this.level = level;
		browser.getProjectActions().register(this);
		refreshState();
	}

	/**
	 * @return true if what the level asks for is there
	 */
	protected boolean isAvailable() {
		ProjectSource model = browser.getModel();
		if (level >= 1 && model == null)
			return false;
		return level < 2 || model.getBuilder() != null;
	}

	/** Switches the entry on or off as the action is available. */
	public void refreshState() {
		setEnabled(isAvailable());
	}

	@Override
	public final void perform(Action action) {
		if (isAvailable())
			perform();
	}

	protected abstract void perform();
}
