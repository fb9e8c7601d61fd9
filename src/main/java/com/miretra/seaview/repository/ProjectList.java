/*
 * Single-selection sortable table of a repository's depots. connect shows a status row, cancels
 * any earlier ConnectTask and starts a new one that opens the repository in the background. On
 * success the task hands the model update to SwingUtils.invokeLater, then selects the requested
 * depot (or the first) and scrolls to it; on failure it shows an error row. The opened project is
 * kept as currentDepot, or set to null on failure.
 */
package com.miretra.seaview.repository;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.seaview.Snapshot;
import com.miretra.util.tasks.BackgroundTask;
import com.miretra.widgets.SwingUtils;
import com.miretra.widgets.renderers.SortableTable;
import com.miretra.widgets.renderers.TableScroller;

import javax.swing.ListSelectionModel;

public class ProjectList extends SortableTable {

	public final RepositoryContext repository;
	private final ProjectTableModel model;
	private Project currentDepot;
	
	private ConnectTask connectTask;
	
	public ProjectList(RepositoryContext repository) {
		super(true);

		this.repository = repository;
		
		model = new ProjectTableModel(repository);
		setModel(model);
		
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	public void connect(RepositoryLocation location, String selectedDepot) {
		// The placeholder row is a String, so getSelectedDepot returns null until the depots are
		// loaded.
		model.setRows(java.util.Collections.singletonList("Connecting..."));
		
		if(connectTask!=null) {
			// Cancelling the earlier task stops a slower, older connect from overwriting the list.
			// Its cancelled check runs only after open returns.
			connectTask.cancel();
		}
		
		connectTask = new ConnectTask(location,selectedDepot);
		connectTask.start();
	}
	
	
	public Depot getSelectedDepot() {
		if(model.getRowCount()>0) {
			int selected = getSelectionModel().getLeadSelectionIndex();
			Object row = selected==-1 ? null : model.getRowObject(selected);
			return row instanceof Depot ? (Depot)row : null;
		} else {
			return null;
		}
	}
	
	public Snapshot getSelectedSnapshot() {
		Depot depot = getSelectedDepot();
		// The depot's snapshot at index 0 stands for the selected depot. DepotChooserPanel uses it
		// as the result for its "(most recent)" entry.
		return depot!=null ? depot.getSnapshotAt(0) : null;
	}
	
	public Project getCurrentDepot() {
		return currentDepot;
	}
	
	/**
	 * Connects to a repository and populates the list
	 *
	 */
	private class ConnectTask extends BackgroundTask {

		final RepositoryLocation repository;
		final String selectedDepot;
		
		ConnectTask(RepositoryLocation repository,String selectedDepot) {
			this.repository = repository;
			this.selectedDepot = selectedDepot;
		}
		
		@Override
		protected void execute() throws Exception {
			try {
				final Project project = repository.open(ProjectList.this.repository.application);
				if(isCancelled()) {
					return;
				}
				SwingUtils.invokeLater(new BackgroundTask() {
					@Override
					protected void execute() {
						model.setSnapshots(project);
						if(project.getDepotCount()>0) {
							int index = 0;
							// A null or unknown depot name leaves index 0, so the first row is
							// selected.
							if(selectedDepot!=null) {
								Depot depot = project.getDepot(selectedDepot);
								if(depot!=null) {
									index = project.indexOf(depot);
								} 
							}
							getSelectionModel().setSelectionInterval(index,index);
							TableScroller.scrollToRow(ProjectList.this,index);
						}
					}
				});
				
				currentDepot = project;
			} catch(Exception e) {
				// A failure after cancellation is dropped silently, so it cannot replace the rows
				// of the newer connect.
				if(isCancelled()) {
					return;
				}
				SwingUtils.invokeLater(new BackgroundTask() {
					@Override
					protected void execute() {
						model.setRows(java.util.Collections.singletonList("Unable to connect to repository!"));
					}
				});
				currentDepot = null;
				HeadwayLogger.warning(e.getMessage());
			}
		}
		
	}

}
