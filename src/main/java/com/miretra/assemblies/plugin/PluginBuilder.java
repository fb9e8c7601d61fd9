package com.miretra.assemblies.plugin;

import com.miretra.assemblies.plugin.settings.BuildSettingsPanel;
import com.miretra.assemblies.plugin.settings.ISettingsPanel;
import com.miretra.assemblies.plugin.settings.IUserSettings;
import com.miretra.assemblies.plugin.settings.PluginException;
import com.miretra.assemblies.plugin.settings.PluginUserSettings;
import com.miretra.assemblies.plugin.settings.UserSettings;
import com.miretra.assemblies.plugin.viewer.BuildActionsPanel;
import com.miretra.assemblies.plugin.viewer.BuildOffendersPanel;
import com.miretra.assemblies.plugin.viewer.DiagramPanel;
import com.miretra.assemblies.plugin.viewer.ViolationsPanel;
import com.miretra.assemblies.seaview.headless.HeadlessArguments;
import com.miretra.assemblies.seaview.headless.HeadlessMain;
import com.miretra.foundation.graph.vol.IRefreshMonitor;
import com.miretra.logging.HeadwayLogger;
import com.miretra.widgets.layering.ILWModelListener;
import com.miretra.widgets.layering.ILWStateListener;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.MouseInputListener;

/**
 * The builder of the IDE plug-in. A build runs the headless check-architecture operation of the
 * driver on the project of the user settings, with its output in the "build" folder of the state
 * folder; the build data is then read back from there and the listener is told.
 */
public class PluginBuilder implements IBuilder {

	private final HeadlessMain driver;
	private final IBuilderListener listener;
	private final BuildSettingsPanel settingsPanel = new BuildSettingsPanel();
	private UserSettings settings = new UserSettings(settingsPanel);
	private File outputDir;
	private IBuildData data = BuildDataFactory.getInstance(null);
	private DiagramPanel diagrams;
	private ViolationsPanel violations, problems;
	private BuildOffendersPanel offenders;
	private BuildActionsPanel actions;

	/**
	 * @param driver the headless driver with the language pack and the licenses to build with
	 * @param stateDir the folder for the settings and the build output
	 */
	public PluginBuilder(HeadlessMain driver, String stateDir, IBuilderListener listener) {
		this.driver = driver;
		this.listener = listener;
		this.outputDir = new File(stateDir, "build");
	}

	public void restoreState(String dirPath) throws Exception {
		settings = new UserSettings(settingsPanel).restore(dirPath);
		settingsPanel.setToSettings(settings);
		outputDir = new File(dirPath, "build");
		data = BuildDataFactory.getInstance(outputDir.getPath());
	}

	public void loadFromSettings(String dirPath) {
		try {
			settings = settingsPanel.restoreSettings(dirPath);
		} catch (PluginException e) {
			HeadwayLogger.warning(e.getMessage());
		}
	}

	public void saveState(String dirPath) throws Exception {
		settingsPanel.setToSettings(settings);
		settingsPanel.saveSettings(dirPath);
	}

	/**
	 * Runs check-architecture on the class folder (binPath, a project file) and the libraries
	 * (libPath), then reads the build data and tells the listener, which is asked to report
	 * errors unless the run succeeded; a failed run is logged.
	 */
	public void build(UserSettings settings, String binPath, String libPath, boolean isNative, IRefreshMonitor outMonitor) {
		this.settings = settings;
		List args = new ArrayList();
		args.add("operation=check-architecture");
		args.add("repository=" + settings.getRepositoryString());
		args.add("project=" + settings.getProject());
		if (!UserSettings.MOST_RECENT_SNAP.equals(settings.getSnapshot()))
			args.add("baseline=" + settings.getSnapshot());
		args.add("local-project=" + binPath);
		if (libPath != null)
			args.add("classpath=" + libPath);
		args.add("output-dir=" + outputDir.getAbsolutePath());
		args.add("fail-on-violations=false");
		if (outMonitor != null)
			outMonitor.show(2);
		int status = driver.run(new HeadlessArguments(driver, (String[]) args.toArray(new String[args.size()])));
		if (outMonitor != null)
			outMonitor.setProgress(1);
		data = BuildDataFactory.getInstance(outputDir.getAbsolutePath());
		HeadwayLogger.info("Build of " + settings.getProject() + " ended with status " + status);
		refreshGUIComponents(true, false);
		if (outMonitor != null)
			outMonitor.close();
		if (listener != null)
			listener.runtimeRefreshed(this, status == HeadlessMain.STATUS_OK);
	}

	public boolean isLayeringConfigured() {
		return getNumLayeringModels() > 0;
	}

	public int getNumLayeringModels() {
		return getBuildDiagrams().size();
	}

	public List getViolations() {
		return getBuildViolations();
	}

	public ISettingsPanel getSettingsPanel() {
		return settingsPanel;
	}

	public JComponent getDiagramsComponent(ILWStateListener lwStateListener, ILWModelListener lwModelListener) {
		if (diagrams == null) {
			diagrams = new DiagramPanel();
			diagrams.reload(outputDir.getAbsolutePath());
		}
		return diagrams;
	}

	public JComponent getViolationsTableComponent(MouseInputListener lwMouseListener) {
		if (violations == null) {
			violations = new ViolationsPanel();
			violations.refresh(outputDir.getAbsolutePath());
			tableIn(violations).addMouseListener(lwMouseListener);
		}
		return violations;
	}

	public JComponent getProblemsTableComponent(MouseInputListener lwMouseListener) {
		if (problems == null) {
			problems = new ViolationsPanel();
			problems.refresh(outputDir.getAbsolutePath());
			tableIn(problems).addMouseListener(lwMouseListener);
		}
		return problems;
	}

	public JComponent getOffendersTableComponent(MouseInputListener lwMouseListener) {
		if (offenders == null) {
			offenders = new BuildOffendersPanel();
			offenders.loadOffenders(outputDir.getAbsolutePath());
			tableIn(offenders).addMouseListener(lwMouseListener);
		}
		return offenders;
	}

	public JComponent getActionsTableComponent(MouseInputListener lwMouseListener) {
		if (actions == null) {
			actions = new BuildActionsPanel();
			actions.loadActions(outputDir.getAbsolutePath());
			tableIn(actions).addMouseListener(lwMouseListener);
		}
		return actions;
	}

	public void refreshGUIComponents(boolean regenerateDiagram, boolean recreateGUIComponents) {
		if (recreateGUIComponents) {
			diagrams = null;
			violations = problems = null;
			offenders = null;
			actions = null;
			return;
		}
		String dir = outputDir.getAbsolutePath();
		if (diagrams != null && regenerateDiagram)
			diagrams.reload(dir);
		if (violations != null)
			violations.refresh(dir);
		if (problems != null)
			problems.refresh(dir);
		if (offenders != null)
			offenders.loadOffenders(dir);
		if (actions != null)
			actions.loadActions(dir);
	}

	/**
	 * @return the first cell of the selected row of a table, or of the table a component of this
	 *         builder holds, or null
	 */
	public Object getFirstSelectedItem(JComponent component) {
		JTable table = tableIn(component);
		if (table != null && table.getSelectedRow() >= 0)
			return table.getValueAt(table.getSelectedRow(), 0);
		return null;
	}

	/**
	 * @return the component if it is a table, else the first table it holds, or null
	 */
	private static JTable tableIn(Component c) {
		if (c instanceof JTable)
			return (JTable) c;
		Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (int i = 0; i < children.length; i++) {
			JTable table = tableIn(children[i]);
			if (table != null)
				return table;
		}
		return null;
	}

	public IUserSettings getSettingsData() {
		return new PluginUserSettings(settings);
	}

	public List getBuildDiagrams() {
		return data.getBuildDiagrams();
	}

	public List getBuildViolations() {
		return data.getBuildViolations();
	}

	public List getBuildActionsList() {
		return data.getBuildActionsList();
	}

	public List getBuildOffenders() {
		return data.getBuildOffenders();
	}
}
