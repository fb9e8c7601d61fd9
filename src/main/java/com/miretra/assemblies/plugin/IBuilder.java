/*
 * Contract for a builder that takes user settings and class paths, saves and restores its state in
 * a directory, and supplies Swing components for diagrams, violations, problems, offenders and
 * actions. It extends the build data lists, so results can be read directly or through the
 * components.
 */
package com.miretra.assemblies.plugin;

import com.miretra.assemblies.plugin.settings.ISettingsPanel;
import com.miretra.assemblies.plugin.settings.IUserSettings;
import com.miretra.assemblies.plugin.settings.UserSettings;
import com.miretra.brands.Branding;
import com.miretra.foundation.graph.vol.IRefreshMonitor;
import com.miretra.widgets.layering.ILWModelListener;
import com.miretra.widgets.layering.ILWStateListener;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

public interface IBuilder extends IBuildData {

	/**
	 * The brand's abbreviated name prefixes the state file name; the value is computed once, when
	 * the interface is initialised.
	 */
	final String BUILDER_STATE_FILENAME = Branding.getBrand().getAbbrevName()+"plugin.state";
	
	public void restoreState(String dirPath) throws Exception;	
	
	public void loadFromSettings(String dirPath);
	public void build(UserSettings settings, String binPath, String libPath, boolean isNative, IRefreshMonitor outMonitor);
	public void saveState(String dirPath) throws Exception;
	public boolean isLayeringConfigured();
	public int getNumLayeringModels();
	public List getViolations(); 
	
	public ISettingsPanel getSettingsPanel();
	
	public JComponent getDiagramsComponent(ILWStateListener lwStateListener, ILWModelListener lwModelListener);
	public JComponent getViolationsTableComponent(MouseInputListener lwMouseListener);
	public JComponent getProblemsTableComponent(MouseInputListener lwMouseListener);
	public JComponent getOffendersTableComponent(MouseInputListener lwMouseListener);

	public JComponent getActionsTableComponent(MouseInputListener lwMouseListener);
	
			
	/**
	 * The two flags choose whether the diagram is regenerated and whether the Swing components are
	 * recreated.
	 */
	public void refreshGUIComponents(boolean regenerateDiagram, boolean recreateGUIComponents);
	public Object getFirstSelectedItem(JComponent table);
	public IUserSettings getSettingsData();
}
