/*
 * Action behind File->New. Each run builds a fresh wizard of five pages: repository, output
 * location, general settings, config file location and operation selection. The wizard is shown on
 * a new BuildConfig. The repository context gets a handler factory, an icon cache, new default
 * options and a recent list created with 1. The header label given to the constructor is reused by
 * every wizard this action opens.
 */
package com.miretra.tools.build;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;

import com.miretra.seaview.repository.RepositoryContext;
import com.miretra.util.recent.RecentList;
import com.miretra.util.options.Options;
import com.miretra.widgets.wizard.StepSequence;

public class NewAction implements Action {

	/**
	 * Replaced at each File->New, so every wizard starts from a fresh
	 * config.
	 */
	private BuildConfig config = new BuildConfig();
	private final JLabel label;
	
	public NewAction(JLabel label) {
		this.label=label;
	}
	
	
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		
		List pages = new ArrayList();

		com.miretra.widgets.icons.IconCache imageLoader;
		imageLoader = new com.miretra.widgets.icons.IconCache(com.miretra.util.Resources.getResourcePath("/images/"));
		RepositoryContext con = new RepositoryContext(new BuildHandlerFactory(), imageLoader);


		con.setOptions(new Options());

		con.setRecentRepositories(new RecentList(1));
		pages.add(new RepositoryPanel(con));
		pages.add(new OutputLocationStep());
		
		pages.add(new GeneralSettingsPanel());


		pages.add(new ConfigFilePanel());		
		
		pages.add(new OperationSelectionStep());
		

		// The null parent leaves the dialog without an owner window.
		final StepSequence editConfigDialog = new WizardDialog(null, pages,label);
		
		editConfigDialog.resizeBy(200, 4);
		editConfigDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// A new config per run means the pages' validate calls write into an empty config rather
		// than one left over from an earlier wizard.
		config = new BuildConfig();
		editConfigDialog.show(config);
	}

	@Override
	public Object getValue(String arg0) {
		// Only the name key is answered, without regard to case, which gives the menu item its
		// "New" text.
		if (arg0.equalsIgnoreCase("name")) {
			return "New";
		} else {
			return null;
		}
	}

	@Override
	public void putValue(String arg0, Object arg1) {

	}

	@Override
	public void setEnabled(boolean arg0) {

	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {

	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {

	}

}
