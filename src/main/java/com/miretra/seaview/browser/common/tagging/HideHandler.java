/*
 * Runs the hide and unhide menu actions for the loaded project. Hide first tags the children of
 * partially tagged composites, then marks tagged nodes as ignored and detaches tagged edges,
 * keeping those edges in a list. Unhide reverses both and empties that list. The hidden node count
 * and edge list persist between the two actions and are reset when the project unloads.
 */
package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.xb.NodeMarks;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.BrowserActions;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.ProjectListener;
import com.miretra.seaview.browser.TagSet;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

public class HideHandler extends BaseAction implements ProjectListener {
	
	private final ProjectBrowser browser;

	private final MenuEntry hideAction, unhideAction;
	
	/**
	 * Nodes this handler has newly marked ignored since the last unhide or unload.
	 */
	private int hiddenCount = 0;
	
	/**
	 * Detached edges; this list is what unhide uses to attach them again.
	 */
	private final List hiddenEdges = new ArrayList();


	public HideHandler(ProjectBrowser browser, BrowserActions actions) {
		this.browser = browser;
		
		this.hideAction = actions.getAction("tag-hide");
		this.unhideAction = actions.getAction("tag-unhide");
		
		this.hideAction.setHandler(this);
		this.unhideAction.setHandler(this);
		
		// Starts with both actions disabled and empty state; it must run after both actions are
		// assigned, or it fails on null.
		projectUnloaded(null);
		
		browser.addProjectListener(this);
	}
	

	public void projectLoaded(ProjectSource ps) {}

	public void projectUnloaded(ProjectSource ps) {
		this.hideAction.setEnabled(false);
		this.unhideAction.setEnabled(false);
		
		this.hiddenEdges.clear();
		this.hiddenCount = 0;
	}

	public void projectDecorated(ProjectSource psource) {
		this.hideAction.setEnabled(true);
	}

	public void projectOpened(ProjectSource ps) {}
	public void projectCompared(ProjectSource ps,Snapshot snapshot) {}
	public void projectClosed(ProjectSource ps) {}
	public void projectUpdated(ProjectSource ps) {}
	public void projectPerspectiveChanged(Perspective newViewset) {}

	
	
	/**
	 * Overriding - see {@link Action} and {@link MenuEntry}.
	 */
	@Override
	public void perform(Action action) {
		ProjectSource src = this.browser.getModel();
		
		if (src==null || src.getGraphHolder()==null) {
			return;
		}
		
		if (action==this.hideAction) {
			
			// Counts before hiding, so the change can be measured; e.g. a count of 3 that rises to
			// 5 means 2 nodes were newly hidden.
			int oldNodeCount = this.hiddenCount;
			int oldEdgeCount = this.hiddenEdges.size();
			
			applyPartialTag(src);
			
			hideNodes(src);
			hideEdges(src);
			
			oldNodeCount = this.hiddenCount - oldNodeCount;
			oldEdgeCount = this.hiddenEdges.size() - oldEdgeCount;
			
			// Nothing new was hidden, so the project is left clean and the actions keep their
			// state.
			if (oldNodeCount<=0 && oldEdgeCount<=0) {
				HeadwayLogger.info("Hide op had no effect");
				return;
			}
			
			src.setDirty(true);

			this.browser.startReload(false, true);
			
			// Hide stays disabled until projectDecorated enables it again.
			this.hideAction.setEnabled(false);
			this.unhideAction.setEnabled(true);
			
		} else if (action==this.unhideAction) {

			// Nodes are restored before the reload so the reload sees the full graph.
			unhideNodes(src);
			unhideEdges(src);
			
			src.setDirty(false);

			this.browser.startReload(false, true);
			
			this.unhideAction.setEnabled(false);
			
		} else {
			HeadwayLogger.info("HideHandler asked to execute unknown action " + action);
		}
		
	}
	
	
	private void applyPartialTag(ProjectSource src) {
		PartiallyTaggedTagger t = new PartiallyTaggedTagger();
		t.setTagSet(new TagSet(src));
		t.apply();
	}
	
	
	private void hideNodes(ProjectSource src) {
		for (NodeIterator it=src.getGraphHolder().graph.nodes(); it.hasNext();) {
			Node node = it.next();
			NodeMarks marks = (NodeMarks)node.element;
			
			// Already ignored nodes are skipped so hiddenCount counts only newly hidden ones.
			if (marks.isTagged() && !marks.isIgnored()) {
				marks.setIgnored(true);
				this.hiddenCount++;
			}
		}
		
	}

	private void hideEdges(ProjectSource src) {
		for (EdgeIterator it=src.getGraphHolder().graph.edges(); it.hasNext();) {
			Edge edge = it.next();
			// tagged edges are detached and remembered
			if (edge.hasFlag(268435456)) {
				edge.detach();
				this.hiddenEdges.add(edge);
			}
		}
	}
	

	private void unhideNodes(ProjectSource src) {
		for (NodeIterator it=src.getGraphHolder().graph.nodes(); it.hasNext();) {
			Node node = it.next();
			
			NodeMarks marks = (NodeMarks)node.element;
			// Every ignored node in the graph is restored, and left untagged.
			if (marks.isIgnored()) {
				marks.setIgnored(false);
				marks.setTagged(false);
			}
		}
		
		this.hiddenCount = 0;
	}
	
	private void unhideEdges(ProjectSource src) {
		for (Iterator it=this.hiddenEdges.iterator(); it.hasNext();) {
			Edge e = (Edge)it.next();
			// The flag is cleared before attaching, or the next hide would detach the same edges
			// again.
			e.setFlag(268435456, false);
			e.attach();
		}
		
		this.hiddenEdges.clear();
	}



}
