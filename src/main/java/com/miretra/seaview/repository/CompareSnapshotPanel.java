/*
 * Wizard page that lists a depot's snapshot history in a single-selection sortable table, so one
 * snapshot can be chosen for comparison. Entering the page with a depot lists all of its
 * snapshots; entering with a snapshot lists only those after it. When rows exist, the default row
 * is selected and scrolled into view, and each selection change calls refresh(). An optional
 * import listener is wrapped so that it closes the wizard dialog as not cancelled before the event
 * is forwarded.
 */
package com.miretra.seaview.repository;

import com.miretra.seaview.Depot;
import com.miretra.seaview.Snapshot;
import com.miretra.widgets.renderers.SortableTable;
import com.miretra.widgets.renderers.TableScroller;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CompareSnapshotPanel extends WizardPage implements ListSelectionListener {

	private final RepositoryInfoPanel actionBar;
	
	protected final SortableTable historyList;
	protected final SnapshotTableModel historyModel;
	
	
	public CompareSnapshotPanel(final RepositoryContext context,final ActionListener importListener) {
		
		//hide parent before firing listener
	
		ActionListener useListener=null;

		if(importListener!=null) {
			// The wrapper marks the dialog as not cancelled and hides it before forwarding the
			// event. With a null importListener, the info panel receives null instead.
			useListener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					dialog.setCancelled(false);
					dialog.setVisible(false);
					importListener.actionPerformed(event);
				}
			};
		}
		
		actionBar = new RepositoryInfoPanel(useListener);
		
		historyList = new SortableTable(true);
		historyList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		historyModel = new SnapshotTableModel(context);
		historyList.setModel(historyModel);

		Box box = Box.createVerticalBox();
		
		addRow(box, new Object[] {},10);
		
		addRow(box, new Object[] { "Version history: ", null },3);

		addRow(box, new Object[] { historyList.createScrollPane() },0);
		
		setLayout(new BorderLayout());
		add(box,BorderLayout.CENTER);
		
		add(actionBar,BorderLayout.NORTH);
		
		
		historyList.getSelectionModel().addListSelectionListener(this);
	}

	@Override
	public String getTitle() {
		return "Compare to snapshot";
	}

	@Override
	public String getDescription() {
		return "Structural comparison bla bla bla";
	}
		
	@Override
	public void loadData(Object payload) {
		onEnter(payload);
	}
	
	@Override
	protected void onEnter(Object payload) {
		Depot depot;
		// Any payload that is not a Depot is cast to Snapshot, so payloads of other types throw
		// ClassCastException.
		if(payload instanceof Depot) {
			depot = (Depot)payload;
			actionBar.setDepot(depot);
			historyModel.setDepot(depot);
		} else {
			Snapshot snapshot = (Snapshot)payload;
			depot = snapshot.getDepot();
			actionBar.setDepot(snapshot.getDepot());
			historyModel.setSnapshotsAfter(snapshot);
		}
		
		// Selection is set only when there are rows. getDefaultIndex must return a valid row; it
		// is 0 unless a subclass overrides it.
		if(historyModel.getRowCount()>0) {
			int selected = getDefaultIndex(depot);
			historyList.getSelectionModel().setSelectionInterval(selected,selected);
			TableScroller.scrollToRow(historyList,selected);
		}
	}
	
	protected int getDefaultIndex(Depot depot) {
		return 0;
	}
	
	public Snapshot getSelectedSnapshot() {
		if(historyModel.getRowCount()>0) {
			int selected = historyList.getSelectionModel().getLeadSelectionIndex();
			// A lead index of -1 means no row is selected, which makes getError report the missing
			// choice.
			return selected==-1 ? null : (Snapshot)historyModel.getRowObject(selected);
		} else {
			return null;
		}
	}
	
	@Override
	public String getError() {
		if(getSelectedSnapshot()==null) {
			return "Please select a snapshot";
		} else {
			return null;
		}
	}
	
	@Override
	public boolean validate(Object data) {
		return true;
	}

	public void valueChanged(ListSelectionEvent event) {
		refresh();
	}

}
