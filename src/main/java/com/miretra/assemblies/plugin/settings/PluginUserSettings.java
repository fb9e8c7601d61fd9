/*
 * Adapts a UserSettings object to IUserSettings by forwarding most getters and setters to it. It
 * adds a single check schedule derived from the enabled and on-demand flags, and restore and save
 * methods that report success as a boolean and log failures. It also keeps a list of the
 * repository's projects that refresh rebuilds; restore replaces the wrapped object, so later calls
 * act on the restored settings.
 */
package com.miretra.assemblies.plugin.settings;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The {@link IUserSettings} view of the plug-in's {@link UserSettings}: the names the IDE side
 * uses, the check schedule made of the enabled and on-demand flags, and the projects of the
 * repository.
 */
public class PluginUserSettings implements IUserSettings {

	private UserSettings settings;
	/**
	 * Stays empty until refresh first succeeds; a failed refresh keeps the previous list.
	 */
	private List projectsData = new ArrayList();

	public PluginUserSettings(UserSettings settings) {
		this.settings = settings;
	}

	public void setProjectName(String newProject) {
		settings.setProject(newProject);
	}

	public String getProjectName() {
		return settings.getProject();
	}

	public void setRepositoryLocation(String newrepository) {
		settings.setRepository(newrepository);
	}

	public String getRepositoryLocation() {
		return settings.getRepositoryString();
	}

	public CheckFrequency getCheckSchedule() {
		if (!settings.isEnabled())
			return CheckFrequency.NEVER;
		// Enabled with on-demand set gives ON_DEMAND, and enabled without it gives ALWAYS; a
		// disabled setting is NEVER whatever its on-demand flag.
		return settings.isOnDemand() ? CheckFrequency.ON_DEMAND : CheckFrequency.ALWAYS;
	}

	public void setCheckSchedule(CheckFrequency schedule) {
		// Inverse of getCheckSchedule: NEVER stores enabled false and on-demand false, ON_DEMAND
		// stores true and true, and ALWAYS stores true and false.
		settings.setEnabled(schedule != CheckFrequency.NEVER);
		settings.setOnDemand(schedule == CheckFrequency.ON_DEMAND);
	}

	public boolean restore(String dirPath) {
		try {
			// The wrapped settings are swapped for the restored object; on failure the old one
			// stays.
			settings = settings.restore(dirPath);
			return true;
		} catch (PluginException e) {
			HeadwayLogger.warning(e.getMessage());
			return false;
		}
	}

	public boolean save(String dirPath) {
		Object result = settings.save(dirPath);
		// A File result means the save succeeded; any other result is logged as the warning.
		if (result instanceof File)
			return true;
		HeadwayLogger.warning(result);
		return false;
	}

	public String getNewViolationsSeverity() {
		return settings.getNewViolationsSeverity();
	}

	public String getViolationsSeverity() {
		return settings.getViolationsSeverity();
	}

	public String getExcludePaths() {
		return settings.getExcludePaths();
	}

	public boolean isExcludesEnabled() {
		return settings.isExcludesEnabled();
	}

	public boolean isEnabled() {
		return settings.isEnabled();
	}

	public boolean isOnDemand() {
		return settings.isOnDemand();
	}

	public String getSnapshot() {
		return settings.getSnapshot();
	}

	public void setNewViolationsSeverity(String s) {
		settings.setNewViolationsSeverity(s);
	}

	public void setViolationsSeverity(String s) {
		settings.setViolationsSeverity(s);
	}

	public void setExcludePaths(String paths) {
		settings.setExcludePaths(paths);
	}

	public void setExcludesEnabled(boolean b) {
		settings.setExcludesEnabled(b);
	}

	public void setEnabled(boolean b) {
		settings.setEnabled(b);
	}

	public void setOnDemand(boolean b) {
		settings.setOnDemand(b);
	}

	public void setSnapshot(String snapshot) {
		settings.setSnapshot(snapshot);
	}

	/**
	 * @return the {@link ProjectData} of the repository's projects, as of the last refresh
	 */
	public List getProjectsData() {
		return projectsData;
	}

	/**
	 * Reads the projects of the repository again; the configured one is selected.
	 * @return false if the repository cannot be opened
	 */
	public boolean refresh() {
		// Collected in a new list so that projectsData is replaced only once every depot has been
		// read.
		List list = new ArrayList();
		try {
			Project repository = settings.getRepository();
			for (int i = 0; i < repository.getDepotCount(); i++) {
				ProjectData pd = new ProjectData(repository.getDepot(i));
				// A depot is selected when its display name equals the configured project; with no
				// project set none is, and depots sharing that name are all selected.
				pd.setSelected(pd.getDisplayName().equals(settings.getProject()));
				list.add(pd);
			}
		} catch (Exception e) {
			HeadwayLogger.warning("Cannot read the projects of " + settings.getRepositoryString() + ": " + e.getMessage());
			return false;
		}
		projectsData = list;
		return true;
	}

	public Set getRecentRepositories() {
		return settings.getRecentRepositories();
	}

	public boolean isDifferent(IUserSettings pd) {
		// Anything that is not a PluginUserSettings, null included, counts as different; otherwise
		// the wrapped settings are compared.
		return !(pd instanceof PluginUserSettings) || settings.isDifferent(((PluginUserSettings) pd).settings);
	}
}
