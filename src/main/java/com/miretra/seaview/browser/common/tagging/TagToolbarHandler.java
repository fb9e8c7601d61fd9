package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.model.Element2;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.BrowserActions;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.ProjectListener;
import com.miretra.seaview.browser.SelectionTarget;
import com.miretra.seaview.browser.SelectionListener;
import com.miretra.seaview.browser.TagSet;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;

import javax.swing.Action;

/**
 * Handles tagging/untagging operations on a Sea View project.
 */
public class TagToolbarHandler extends BaseAction implements ProjectListener, SelectionListener {
	
	/**
	 * Index of first action/tagger that is enabled whenever a project is loaded -
	 * actions with lower indexes need a selection.
	 */
	private static final int FIRST_ENABLED_INDEX = 2;
	
	private final ProjectBrowser browser;

	/**
	 * taggers[i] is the data of actions[i], so both arrays must keep the same order and length.
	 */
	private final AbstractTagger[] taggers;
	
	private final MenuEntry[] actions;


	public TagToolbarHandler(ProjectBrowser browser, BrowserActions browserActions) {
		this.browser = browser;
		
		// The entries below FIRST_ENABLED_INDEX (contents tag and untag) need a hi selection; the
		// rest need only a project.
		this.actions = new MenuEntry[] {
			browserActions.getAction("tag-contents"),
			browserActions.getAction("untag-contents"),
			browserActions.getAction("tag-clear"),
			browserActions.getAction("tag-invert-nodes"),
			browserActions.getAction("tag-invert-edges")
		};
		
		this.taggers = newTaggers();
		
		for (int i=0; i<this.actions.length; i++) {
			// set listener, disable initially and attach the tagger
			this.actions[i].setHandler(this);
			this.actions[i].setEnabled(false);
			// There is one tagger instance per action, and a fresh copy of it is applied every
			// time that action fires.
			this.actions[i].setData(this.taggers[i]);
		}
		
		// be notified of any change to the project
		browser.addProjectListener(this);
		
		// be notified of changes to the hi selection in the browser
		browser.getSelectionHandler().addSelectionListener(this);
	}
	
	public void onSelectionChanged(SelectionTarget selection) {
		updateEnabled();
	}
	public void onHiSelectionChanged(SelectionTarget selection) {
		updateEnabled();
	}
	public void onElementChanged(SelectionTarget selection,Element2 element,int mode) {
	}
	public void onSelectionCleared(SelectionTarget selection) {}
	
	
	
	
	/**
	 * Loading a project enables only the actions that need no selection. The contents actions wait
	 * for a change to the selection.
	 */
	public void projectLoaded(ProjectSource ps) {
		for (int i=FIRST_ENABLED_INDEX; i<this.actions.length; i++) {
			// enable the actions that we can always perform (as long as we have a project)
			this.actions[i].setEnabled(true);
		}
	}

	public void projectUnloaded(ProjectSource ps) {
		// disable 'tagging' actions
		for (int i = 0; i < this.actions.length; i++) {
			this.actions[i].setEnabled(false);
		}
	}

	public void projectDecorated(ProjectSource ps) {}
	public void projectUpdated(ProjectSource ps) {}

	public void projectPerspectiveChanged(Perspective newViewset) {}
	public void projectOpened(ProjectSource ps) {}
	public void projectCompared(ProjectSource ps,Snapshot snapshot) {}

	public void projectClosed(ProjectSource psource) {
		// clear the tagger context
		for (int i = 0; i < this.taggers.length; i++) {
			// Drops each tagger's reference to the closed project's tag set. apply() throws until
			// a new one is set.
			this.taggers[i].setTagSet(null);
		}
	}

	
	
	
	/**
	 * Returns the appropriate selection for focus for tagging operations, 
	 * and {@code null} if tagging is not appropriate for the current
	 * browser state and selection.
	 * 
	 * @return The appropriate selection for focus for tagging operations, 
	 * and {@code null} if tagging is not appropriate for the current
	 * browser state and selection.
	 */
	private Fragment selectedItems() {
		Fragment selected = null;
		// Any exception while reading the selection is treated as no selection, which disables the
		// contents actions.
		try {
			if (this.browser.getModel() != null && this.browser.getModel().getGraphHolder() != null) {
				// there is a model
				Fragment items = this.browser.getSelectionHandler().getSelectionModel().getHiSelection();
				
				// An empty selection counts as none, so callers get null rather than an empty
				// fragment.
				if (items != null && !items.isEmpty()) {
					selected = items;
				}
			}
		} catch (Exception _t) {
		}
		
		return selected;
	}
	
	
	/**
	 * Updates the enabled state of the actions that need something to be selected.
	 */
	private void updateEnabled() {
		
		boolean canTag = selectedItems()!=null;
		
		// Only the actions below FIRST_ENABLED_INDEX depend on the selection.
		for (int i=0; i < FIRST_ENABLED_INDEX; i++) {
			this.actions[i].setEnabled(canTag);
		}

	}
	
	
	/**
	 * Executes the specified action.
	 * 
	 * @param action An action registered via {@link MenuEntry#setListener} 
	 * in the {@link #TagToolbarHandler(ProjectBrowser, BrowserActions)} constructor.
	 */
	@Override
	public void perform(Action action) {
		
		if (this.browser.getModel()==null || this.browser.getModel().getGraphHolder()==null) {
			// nothing to do - no project loaded
			return;
		}
		
		TagSet tagSet = new TagSet(this.browser.getModel());
		
		AbstractTagger tagger = freshTagger(((MenuEntry)action).getData());
		
		// if the tagger is something like ContentsTagger, need to update the context
		if (tagger instanceof DefaultTagger) {
			tagSet.setSelection(selectedItems());
		}
		tagger.setTagSet(tagSet);
		
		// fire  off a background task to apply the tags
		new TagTask(this.browser, tagger).start();
	}

	/** One tagger per action, in the order of the actions. */
	private static AbstractTagger[] newTaggers() {
		return new AbstractTagger[] {
			new ContentsTagger(true),
			new ContentsTagger(false),
			new ClearTagger(false),
			new InvertNodesTagger(),
			new InvertEdgesTagger()
		};
	}

	/**
	 * Returns a new tagger of the same kind as the given registered tagger, so that each
	 * background task works on its own instance.
	 */
	private AbstractTagger freshTagger(Object data) {
		return newTaggers()[java.util.Arrays.asList(this.taggers).indexOf(data)];
	}

}
