/*
 * Contract for the plugin's user settings: project name, repository location, check schedule,
 * severities for existing and new violations, exclude paths with their switch, enabled and
 * on-demand flags, and snapshot. It also covers saving and restoring against a directory, project
 * data, recent repositories, and comparing two settings objects.
 */
package com.miretra.assemblies.plugin.settings;

import java.util.List;
import java.util.Set;

public interface IUserSettings {
	
	public void setProjectName(String newProject);
	public String getProjectName();
	
	public void setRepositoryLocation(String newrepository);
	public String getRepositoryLocation();
	
	public CheckFrequency getCheckSchedule();
	public void setCheckSchedule(CheckFrequency newschedule);

	public boolean restore(String dirPath);
	public boolean save(String dirPath);
	
	public String getNewViolationsSeverity();
	public String getViolationsSeverity();
	public String getExcludePaths();

	public boolean isExcludesEnabled();
	public boolean isEnabled();
	public boolean isOnDemand();
	public String getSnapshot();
	
	public void setNewViolationsSeverity(String sviolation);
	public void setViolationsSeverity(String snewViolation);
	public void setExcludePaths(String spaths);
	public void setExcludesEnabled(boolean b);
	public void setEnabled(boolean b);
	public void setOnDemand(boolean b);
	public void setSnapshot(String snapshot);
	public List getProjectsData();
	public boolean refresh();

	public Set getRecentRepositories();
	/**
	 * Returns whether any property of the given settings differs from this one.
	 */
	public boolean isDifferent(IUserSettings pd);
	
}
