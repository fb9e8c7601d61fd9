/*
 * Shows the plug-in's build settings as a Swing form and converts between the form and
 * UserSettings objects. The constructor lays out the schedule buttons and one labelled row per
 * setting, then resets the form to a default UserSettings. setToSettings fills the fields from a
 * settings object, and getSettings builds a new one from the current field values.
 */
package com.miretra.assemblies.plugin.settings;

import com.miretra.util.recent.RecentList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The settings panel of the IDE plug-in: when to check, the repository, project and baseline
 * snapshot to check against, the severities of violations and the excluded paths.
 */
public class BuildSettingsPanel extends AbstractSettingsPanel {

	private final JTextField repositoryField = new JTextField(32);
	private final JTextField projectField = new JTextField(20);
	private final JTextField snapshotField = new JTextField(20);
	private final SeverityComboBox violationsBox = new SeverityComboBox();
	private final SeverityComboBox newViolationsBox = new SeverityComboBox();
	private final JCheckBox excludesBox = new JCheckBox("Exclude paths");
	private final JTextField excludesField = new JTextField(32);
	private RecentList recentsList = new RecentList(5);

	public BuildSettingsPanel() {
		// Grouping the three schedule buttons lets only one be selected at a time, which
		// getSettings relies on when it derives the enabled and on-demand flags from them.
		ButtonGroup group = new ButtonGroup();
		group.add(alwaysButton);
		group.add(onDemandButton);
		group.add(neverButton);
		JPanel check = new JPanel();
		check.add(checkLabel);
		check.add(alwaysButton);
		check.add(onDemandButton);
		check.add(neverButton);
		Box rows = Box.createVerticalBox();
		rows.add(check);
		rows.add(row("Repository:", repositoryField));
		rows.add(row("Project:", projectField));
		rows.add(row("Baseline snapshot:", snapshotField));
		rows.add(row("Violations:", violationsBox));
		rows.add(row("New violations:", newViolationsBox));
		rows.add(row(excludesBox, excludesField));
		add(rows);
		reset();
	}

	private static JPanel row(Object label, java.awt.Component field) {
		JPanel p = new JPanel();
		// A String label becomes a JLabel; anything else, such as the exclude check box, is added
		// as the component itself.
		p.add(label instanceof String ? new JLabel((String) label) : (java.awt.Component) label);
		p.add(field);
		return p;
	}

	protected void reset() {
		// A freshly made UserSettings supplies the defaults, so a new panel starts showing them.
		setToSettings(new UserSettings(this));
	}

	public void setToSettings(UserSettings s) {
		// The two flags map onto one button: a disabled setting selects never whatever its
		// on-demand flag, and an enabled one selects on-demand or always by that flag.
		alwaysButton.setSelected(s.isEnabled() && !s.isOnDemand());
		onDemandButton.setSelected(s.isEnabled() && s.isOnDemand());
		neverButton.setSelected(!s.isEnabled());
		repositoryField.setText(s.getRepositoryString());
		projectField.setText(s.getProject());
		snapshotField.setText(s.getSnapshot());
		violationsBox.setSeverity(s.getViolationsSeverity());
		newViolationsBox.setSeverity(s.getNewViolationsSeverity());
		excludesBox.setSelected(s.isExcludesEnabled());
		excludesField.setText(s.getExcludePaths());
		refreshEnabledState();
	}

	public UserSettings getSettings() {
		UserSettings s = new UserSettings(this);
		// Reverses setToSettings: enabled is true unless never is chosen. A loaded setting that
		// was disabled but on-demand comes back with on-demand cleared.
		s.setEnabled(!neverButton.isSelected());
		s.setOnDemand(onDemandButton.isSelected());
		s.setRepository(repositoryField.getText());
		s.setProject(projectField.getText());
		s.setSnapshot(snapshotField.getText());
		s.setViolationsSeverity((String) violationsBox.getSelectedItem());
		s.setNewViolationsSeverity((String) newViolationsBox.getSelectedItem());
		s.setExcludesEnabled(excludesBox.isSelected());
		s.setExcludePaths(excludesField.getText());
		return s;
	}

	public RecentList getRecentsList() {
		return recentsList;
	}

	public void setRecentsList(RecentList list) {
		recentsList = list;
	}
}
