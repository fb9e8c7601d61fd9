package com.miretra.seaview.repository;

import com.miretra.seaview.Depot;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.seaview.Snapshot;
import com.miretra.widgets.TextProvider;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Sets the icon and text of a JLabel for each entry in a repository chooser, choosing by the
 * object's type: repository location, depot, snapshot, or anything else. Icons are fetched lazily
 * through the repository context's owner and cached in fields after the first use.
 */
public class ChooserCellRenderer implements TextProvider {
	
	private final RepositoryContext repository;

	private ImageIcon repositoryIcon;
	private ImageIcon depotIcon;
	private ImageIcon snapshotIcon;

	public ChooserCellRenderer(RepositoryContext repository) {
		this.repository = repository;
	}

	/**
	 * (non-Javadoc)
	 * @see com.miretra.widgets.TextProvider#configureLabel(javax.swing.JLabel, java.lang.Object, boolean)
	 */
	public void configureLabel(JLabel label, Object object, boolean selected) {
		if(object instanceof RepositoryLocation) {
			label.setIcon(getRepositoryIcon());
		} else if(object instanceof Depot) {
			label.setIcon(getDepotIcon());
		} else if(object instanceof Snapshot) {
			label.setIcon(getSnapshotIcon());
		} else {
			// Other objects get their icon cleared, so a label configured again for a new object
			// does not keep the icon of the previous one.
			label.setIcon(null);
		}
		label.setText(getLabelText(object));
	}

	public String getLabelText(Object object) {
		if(object instanceof RepositoryLocation) {
			return ((RepositoryLocation)object).toString();
		} else if (object instanceof Depot) {
			return ((Depot) object).getName();
		} else if(object instanceof Snapshot) {
			return ((Snapshot)object).getLabel();
		} else {
			// Unknown objects fall back to toString(), and null gives null text instead of
			// throwing.
			return object==null ? null : object.toString();
		}
	}

	public ImageIcon getRepositoryIcon() {
		if (repositoryIcon == null) {
			repositoryIcon = repository.owner.getIcon("repository.gif");
		}

		return repositoryIcon;
	}

	public ImageIcon getDepotIcon() {
		if (depotIcon == null) {
		}
		return depotIcon;
	}
	
	public ImageIcon getSnapshotIcon() {
		if (snapshotIcon == null) {
			// The icon path is prefixed with the application's symbolic name. For example, a
			// symbolic name of app gives app/snapshot.gif.
			snapshotIcon = repository.owner.getIcon(repository.application.getSymbolicName()+"/snapshot.gif");
		}
		return snapshotIcon;
	}
}
