/*
 * Wizard page where the user picks a repository, then a project from a list filled by connecting
 * to that repository, and optionally a snapshot label. Changing the repository reloads the project
 * list. Changing the selected project rebuilds the snapshot combo and calls refresh(). On
 * validation, the chosen depot's name is stored as last-project in the "recents" options section,
 * and the constructor uses that entry to preselect a depot. Subclasses decide the left indent and
 * whether the snapshot combo is shown.
 */
package com.miretra.seaview.repository;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.seaview.RepositoryProxy;
import com.miretra.seaview.Snapshot;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 
 * Chooser purely for client environment
 * 
 */
public abstract class DepotChooserPanel extends WizardPage
	implements ChangeListener, ListSelectionListener {

	public static final int FIRST_LEVEL = 1;
	public static final int SECOND_LEVEL = 2;
	public static final int THIRD_LEVEL = 3;

	private final RepositoryContext repository;
	private final RepositorySelectorPanel repoPicker;
	protected final ProjectList projectList;
	protected final JScrollPane projectScroll;
	private final JComboBox snapshotCombo;
	private final Box mainBox;
	
	
	public DepotChooserPanel(RepositoryContext repository) {
		this(repository,null);
	}

	public DepotChooserPanel(final RepositoryContext repository,BaseAction switchRepAction) {
		this.repository = repository;
		// Construction fails unless the context has recent repositories.
		if (!repository.hasRecentRepositories())
			throw new RuntimeException("This panel only works for the client environment!");

		repoPicker = new RepositorySelectorPanel(repository,switchRepAction);
		projectList = new ProjectList(repository);
		projectScroll = projectList.createScrollPane();
		snapshotCombo = new JComboBox();

		/*
		 * History dropdown
		 */
		snapshotCombo.addItem("(most recent)");
		// The maximum width is capped at 200 at the preferred height, and the preferred size is
		// copied from it, so the combo does not stretch across the vertical box.
		snapshotCombo.setMaximumSize(new Dimension(200, snapshotCombo.getPreferredSize().height));
		snapshotCombo.setPreferredSize(snapshotCombo.getMaximumSize());

		
		mainBox = Box.createVerticalBox();
		
		// getIndent and hasSnapshotCombo are called from this constructor, so subclass overrides
		// run before the subclass's own fields are initialized and must not depend on them.
		if(getIndent()>0) {
			mainBox.setBorder(BorderFactory.createEmptyBorder(0, getIndent(), 0, 0));
		}

		addRow(mainBox,new Object[] { "Repository: ", null }, 3);

		addRow(mainBox,new Object[] { repoPicker }, 3);
		addRow(mainBox,new Object[] { "Projects: ", null }, 3);

		
		addRow(mainBox,new Object[] { projectScroll }, 10);

		if(hasSnapshotCombo()) {
			addRow(mainBox,new Object[] { null, "Snapshot: ", snapshotCombo }, 0);
		}

		setLayout(new BorderLayout());
		add(mainBox,BorderLayout.CENTER);

		projectList.getSelectionModel().addListSelectionListener(this);

		// The first load preselects the depot named by the saved last-project entry. A missing
		// entry passes null, and the first depot is then selected.
		reloadProjects(repository.getOptions().getSection("recents").get("last-project"));
		repoPicker.addChangeListener(this);

		// Double-clicking a project proceeds in the dialog
		projectList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Only double clicks on a Depot row count. Status rows such as the connecting
				// message are plain strings and are ignored.
				if (projectList.isEnabled() && event.getClickCount() == 2 && projectList.getRowObjectAt(event) instanceof Depot) {
					dialog.pressDefaultButton();
				}
			}
		});
	}

	/**
	 * @return An insets amount. No insets by default
	 */
	protected int getIndent() {
		return 0;
	}


	/**
	 * @return true if this dialog supports a snapshot combo at the bottom
	 */
	protected boolean hasSnapshotCombo() {
		return false;
	}
	
	@Override
	public void loadData(Object data) {
	}
	
	@Override
	public String getError() {
		if(projectList.getSelectedDepot()==null) {
			return "Please select a repository project";
		} else {
			return null;
		}
	}


	@Override
	public boolean validate(Object data) {
		if(getSelectedSnapshot()!=null) {
			// The saved name is the depot of the list's selected project, so the next construction
			// of this panel preselects that depot.
			repository.getOptions().getSection("recents").put("last-project",this.projectList.getSelectedSnapshot().getDepot().getName());
		}
		return true;
	}

	public Project getCurrentProject() {
		return projectList.getCurrentDepot();
	}

	public Depot getSelectedDepot() {
		return projectList.getSelectedDepot();
	}

	public Snapshot getSelectedSnapshot() {
		Snapshot snapshot = projectList.getSelectedSnapshot();
		// Index 0 is the fixed "(most recent)" entry. Only a later index replaces the list's
		// snapshot with the one found by that label in the selected depot; an unknown label keeps
		// the list's snapshot.
		if(hasSnapshotCombo() && snapshotCombo.getSelectedIndex() > 0) {
			String snapshotLabel = (String) snapshotCombo.getSelectedItem();
			Depot depot = projectList.getSelectedDepot();
			if (depot != null) {
				Snapshot check = depot.findSnapshotByLabel(snapshotLabel);
				if (check != null && check != snapshot) {
					snapshot = check;
				}
			}
		}
		return snapshot;
	}


	public void removeListener(RepositoryProxy serverLocation) {
		//auto-selects the given repository and project
		try {
			if(serverLocation!=null) {
				//no change events while switching repository
				this.repoPicker.removeChangeListener(this);
				// The finally block adds the listener back even when activation throws, so later
				// repository changes still reload the list.
				try {
					this.repoPicker.activateRepository(serverLocation.location);
				} finally {
					this.repoPicker.addChangeListener(this);
				}
				// Reloading with the proxy's depot name preselects that depot instead of the first
				// one.
				this.reloadProjects(serverLocation.depotName);
			}
		} catch(Exception e) {
			// Any failure here is only logged, and the panel keeps whatever state it reached.
			HeadwayLogger.info("Non-critical error on autoselect in DepotChooserPanel. Stack trace follows");
			HeadwayLogger.logStackTrace(e);
		}
	}
	

	/*
	 * Event management
	 */

	/**
	 * Change in selected repository
	 */
	public void stateChanged(ChangeEvent event) {
		// A newly chosen repository has no preferred depot, so the first depot of the new list is
		// selected.
		this.reloadProjects(null);
	}

	/**
	 * Change in selected project
	 */
	public void valueChanged(ListSelectionEvent e) {
		refreshSnapshots();
		refresh();
	}

	/*
	 * Internal helpers
	 */

	private void refreshSnapshots() {
		// The combo is rebuilt from scratch: the fixed entry first, then one label per snapshot in
		// the depot's order, so combo index i+1 matches snapshot i.
		snapshotCombo.removeAllItems();
		snapshotCombo.addItem("(most recent)");
		Depot depot = getSelectedDepot();
		if (depot != null) {
			for (int i = 0; i < depot.getNumSnapshots(); i++) {
				snapshotCombo.addItem(depot.getSnapshotAt(i).getLabel());
			}
		}
	}

	private void reloadProjects(String selectedDepot) {
		// connect returns at once after showing a "Connecting..." row, and the real rows arrive
		// later from the background task. refresh() therefore runs both before and after the call.
		refresh();
		projectList.connect(repoPicker.getSelectedRepository(),selectedDepot);
		refresh();
	}

	/**
	 * Enables and disables the panel
	 */
	public void setPanelEnabled(boolean value) {
		this.repoPicker.setEnabled(value);
		projectScroll.setEnabled(value);
		projectList.setEnabled(value);
		projectList.getTableHeader().setEnabled(value);
	}
}
