package com.miretra.seaview.browser.windowlets;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.BrowserActions;
import com.miretra.seaview.browser.HelpWindowlet;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.UpdateCheck;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.repository.CompareSnapshotPanel;
import com.miretra.seaview.repository.DepotChooserPanel;
import com.miretra.seaview.repository.NewRepositoryPanel;
import com.miretra.widgets.wizard.SinglePageDialog;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.EntryHandler;
import com.miretra.widgets.actions.MenuEntry;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The menu actions of a browser, by the ids of {@link BrowserActions}. The actions that have a
 * class of their own are made by name, so that an action whose class is not there only stays
 * switched off.
 */
public class BrowserActionsWindowlet implements BrowserActions {

	private static final String ACTIONS = "com.miretra.seaview.browser.actions.";

	private final ProjectBrowser browser;
	private final ActionFactory factory;
	private final Map entries = new HashMap();

	public BrowserActionsWindowlet(final ProjectBrowser browser) {
		this.browser = browser;
		this.factory = browser.getApplication().getToolbarModel() != null ? browser.getApplication().getToolbarModel() : new ActionFactory();

		add(NEW, "New...", new BaseAction() {
			@Override
			public void perform(Action a) {
				FileSource fs = browser.getWorkspace().getLanguage().getProjectFactory().openFromComponent(browser.getApplication().getFrame(), null);
				if (fs != null)
					browser.loadModel(fs);
			}
		});
		add(OPEN, "Open...", new BaseAction() {
			@Override
			public void perform(Action a) {
				browser.getProjectActions().open();
			}
		});
		add(SAVE, "Save", new SaveHandler(false));
		add(SAVE_AS, "Save as...", new SaveHandler(true));
		load(CLOSE, "Close", "ClearModelAction");
		load(REFRESH, "Reload", "ProjectStateAction");
		load(TRANSFORMATIONS, "Transformations...", "TransformationsAction");
		load(PROPS, "Properties...", "PropertiesAction");
		load(PUBLISH, "Publish...", "PublishAction");
		load(PUBLISH_SCRIPT, "Publish script...", "PublishScriptAction");
		load(SRC_VIEWER, "Source viewer", "ShowWindowAction");
		add(MEMORY_STATS, "Memory stats...", new BaseAction() {
			@Override
			public void perform(Action a) {
				showMemoryStats();
			}
		});
		add(OPEN_CENTRAL, "Open from repository...", new BaseAction() {
			@Override
			public void perform(Action a) {
				Snapshot snapshot = chooseSnapshot("Open from repository");
				if (snapshot != null)
					browser.loadModel(snapshot);
			}
		});
		add(COMPARE, "Compare with snapshot...", new BaseAction() {
			@Override
			public void perform(Action a) {
				compare();
			}
		});
		add(REPOSITORY_NEW, "New repository...", new BaseAction() {
			@Override
			public void perform(Action a) {
				SinglePageDialog dialog = new SinglePageDialog(browser.getApplication().getFrame(), new NewRepositoryPanel(browser.getModelStatusTracker()));
				dialog.show(null);
			}
		});
		add(CLEAR_COMPARE, "Clear comparison", new BaseAction() {
			@Override
			public void perform(Action a) {
				browser.compareSnapshot(null);
			}
		});
		browser.new SaveAction(add(EXIT, "Exit", null));
		HelpWindowlet help = new HelpWindowlet(browser.getApplication());
		add(IHELP, "Help contents", help).setData(help);
		add(HELP_CHECK_FOR_UPDATES, "Check for updates...", new BaseAction() {
			@Override
			public void perform(Action a) {
				checkForUpdates();
			}
		});
		add(ABOUT, "About...", new BaseAction() {
			@Override
			public void perform(Action a) {
				showAbout();
			}
		});
		// the tag and hide entries; their handlers switch them on and run their taggers
		add(TAG_CONTENTS, "Tag contents", null);
		add(UNTAG_CONTENTS, "Untag contents", null);
		add(TAG_CLEAR, "Clear tags", null);
		add(TAG_INVERT_NODES, "Invert item tags", null);
		add(TAG_INVERT_EDGES, "Invert dependency tags", null);
		add(TAG_HIDE, "Hide tagged", null);
		add(TAG_UNHIDE, "Unhide", null);
		new com.miretra.seaview.browser.common.tagging.TagToolbarHandler(browser, this);
		new com.miretra.seaview.browser.common.tagging.HideHandler(browser, this);
		load(SHOW_MODULE_ICON, "Show as logical modules", "LogicalModulesAction");
	}

	/**
	 * Registers a view's own entry under the id, for the tool bars that look it up.
	 */
	public void putAction(String id, MenuEntry entry) {
		entries.put(id, entry);
	}

	/** The id of the entry that shows the memory use of the loaded models. */
	public static final String MEMORY_STATS = "memory-stats";

	public MenuEntry getAction(String id) {
		return (MenuEntry)entries.get(id);
	}

	private MenuEntry add(String id, String text, EntryHandler handler) {
		MenuEntry entry = factory.createAction(text);
		entry.setHandler(handler);
		entries.put(id, entry);
		return entry;
	}

	/**
	 * Makes the entry, with the browser action of that class in the actions package as its
	 * handler. A publish action publishes in full.
	 */
	private void load(String id, String text, String className) {
		MenuEntry entry = add(id, text, null);
		try {
			Class c = Class.forName(ACTIONS + className);
			if (PUBLISH.equals(id))
				c.getConstructor(new Class[] { ProjectBrowser.class, MenuEntry.class, boolean.class }).newInstance(new Object[] { browser, entry, Boolean.TRUE });
			else
				c.getConstructor(new Class[] { ProjectBrowser.class, MenuEntry.class }).newInstance(new Object[] { browser, entry });
		} catch (Throwable ex) {
			HeadwayLogger.warning("Action " + id + " is not available: " + ex);
			entry.setEnabled(false);
		}
	}

	/**
	 * Lets the user choose a repository, one of its projects and a snapshot of it.
	 * @return the snapshot, or null if the user cancels
	 */
	public Snapshot chooseSnapshot(final String title) {
		DepotChooserPanel chooser = new DepotChooserPanel(browser.getModelStatusTracker()) {
			public String getTitle() {
				return title;
			}

			public String getDescription() {
				return "Choose a repository, then a project and its snapshot.";
			}

			protected boolean hasSnapshotCombo() {
				return true;
			}
		};
		SinglePageDialog dialog = new SinglePageDialog(browser.getApplication().getFrame(), chooser);
		dialog.show(null);
		return dialog.isCancelled() ? null : chooser.getSelectedSnapshot();
	}

	/**
	 * Compares the model with a snapshot that the user chooses: one of the open snapshot's
	 * depot, or of a depot chosen in a repository.
	 */
	public void compare() {
		ProjectSource model = browser.getModel();
		if (model == null)
			return;
		Object depot = model instanceof Snapshot ? (Object)((Snapshot)model).getDepot() : null;
		if (depot == null) {
			Snapshot chosen = chooseSnapshot("Compare with snapshot");
			if (chosen == null)
				return;
			depot = chosen.getDepot();
		}
		CompareSnapshotPanel panel = new CompareSnapshotPanel(browser.getModelStatusTracker(), null);
		SinglePageDialog dialog = new SinglePageDialog(browser.getApplication().getFrame(), panel);
		dialog.show(depot);
		if (!dialog.isCancelled() && panel.getSelectedSnapshot() != null)
			browser.compareSnapshot(panel.getSelectedSnapshot());
	}

	/**
	 * Shows the memory statistics dialog, which from then on records the memory the projects
	 * give back when they are closed.
	 */
	public void showMemoryStats() {
		try {
			Class c = Class.forName("com.miretra.assemblies.seaview.MemoryStatsDialog");
			((java.awt.Window)c.getConstructor(new Class[] { ProjectBrowser.class }).newInstance(new Object[] { browser })).setVisible(true);
		} catch (Throwable ex) {
			HeadwayLogger.warning("Memory stats are not available: " + ex);
		}
	}

	/**
	 * Shows the brand's name, logo and copyright with the version, and the language pack's part
	 * (its flavors with their licenses).
	 */
	public void showAbout() {
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.add(new JLabel("<html><b>" + Branding.getBrand().getAppName() + "</b> " + com.miretra.assemblies.seaview.SeaviewGlobals.version
				+ "<br><br>" + Branding.getBrand().getAboutBoxCopyright()), BorderLayout.NORTH);
		JPanel custom = browser.getWorkspace().getLanguage().getCustomisedAboutBox();
		if (custom != null) {
			// The pack fills its part in the background, so it is given room beforehand.
			custom.setPreferredSize(new java.awt.Dimension(560, 220));
			panel.add(new javax.swing.JScrollPane(custom), BorderLayout.CENTER);
		}
		JOptionPane.showMessageDialog(browser.getApplication().getFrame(), panel, "About " + Branding.getBrand().getAppName(), JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Asks the brand's update address for the latest release, and tells the user.
	 */
	public void checkForUpdates() {
		String address = Branding.getBrand().getCheckForUpdatesURL();
		String message;
		try {
			if (address == null)
				throw new Exception("This edition does not check for updates.");
			message = new UpdateCheck(address).getMessage(com.miretra.assemblies.seaview.SeaviewGlobals.version);
		} catch (Exception ex) {
			HeadwayLogger.warning("Update check at " + address + " failed: " + ex);
			message = "Cannot check for updates: " + ex.getMessage();
		}
		browser.getApplication().getMessenger().showMessage(message);
	}

	private class SaveHandler extends BaseAction {
		private final boolean saveAs;

		SaveHandler(boolean saveAs) {
			this.saveAs = saveAs;
		}

		@Override
		public void perform(Action a) {
			ProjectSource model = browser.getModel();
			if (model instanceof FileSource)
				browser.getProjectActions().save((FileSource)model, saveAs);
		}
	}
}
