/*
 * Wizard page for choosing the project repository, built on the depot chooser. validate passes
 * only when both a current project and a selected depot exist. In that case it writes the
 * project's location path as the repository argument and the depot's name as the project argument.
 */
package com.miretra.tools.build;

import com.miretra.brands.Branding;
import com.miretra.seaview.repository.DepotChooserPanel;
import com.miretra.seaview.repository.RepositoryContext;

import java.text.MessageFormat;

public class RepositoryPanel extends DepotChooserPanel {

	private static final MessageFormat formFormat = new MessageFormat(
    "<html><body><font face='Arial' weight=100>{0}");
	
	public RepositoryPanel(RepositoryContext context) {
		super(context);
	}

	@Override
	public String getTitle() {
		
		return " Select a project repository";
	}
	
	@Override
	public String getDescription() {
    
		return "Please point at the location of your existing " + Branding.getBrand().getAppName() + " project repository. This is the repository that the Build operations " +
				"will operate upon.";
	}

    
    @Override
    public void loadData(Object data) {
        
        BuildConfig config = (BuildConfig) data;

        if (config.getParameterMap().get("repository")!=null) {
        }
        

    }

	@Override
	public boolean validate(Object data) {
		BuildConfig config = (BuildConfig) data;
		if ((super.getCurrentProject()!=null) && (super.getSelectedDepot()!=null)) {
			// addArgument replaces earlier values, so going back and choosing again still leaves
			// one repository and one project argument.
			config.addArgument("repository",super.getCurrentProject().getLocation().getPath());
			config.addArgument("project",super.getSelectedDepot().getName());
			return true;
		} else {
			return false;
		}
	}
	
}
