/*
 * Base Swing panel for a settings page. It uses a BorderLayout, loads icons from the "/images/"
 * resource path and wires the always / on demand / never radio buttons to one listener. That
 * listener enables the rest of the panel only while always or on demand is selected. Subclasses
 * move state between the GUI and a UserSettings object through setToSettings and getSettings.
 * restoreSettings and saveSettings call these around UserSettings.restore and save, so loading
 * always ends with the GUI showing either the stored or the default settings.
 */
package com.miretra.assemblies.plugin.settings;

import com.miretra.assemblies.seaview.SeaviewGlobals;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.util.Resources;
import com.miretra.widgets.icons.IconCache;
import com.miretra.widgets.icons.Palette;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Convenient implementation of {@link ISettingsPanel} with some
 * defaults.
 * 
 */
public abstract class AbstractSettingsPanel extends JPanel implements ISettingsPanel {

	/**
	 * Static, so every panel shares the one object fetched from SeaviewGlobals when the class
	 * loads; getResources hands it out.
	 */
	protected static final SeaviewApplication sharedResources = SeaviewGlobals.getLanguagePack();

	/**
	 * Image loader available to subclasses.
	 */
	protected final Palette imageLoader;

	/**
	 * This label and the three radio buttons are the panel controls that setEnabledRecursive
	 * skips, so they stay usable while the rest is disabled.
	 */
	protected final JLabel checkLabel = new JLabel("Check ");

	protected final JRadioButton alwaysButton = new JRadioButton("always"),
			onDemandButton = new JRadioButton("on demand"), neverButton = new JRadioButton("never");

	/**
	 * A listener that will update the enabled state of all components based
	 * on which radio button is selected.
	 */
	protected final ActionListener radioListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {

			refreshEnabledState();

		}

	};

	/**
	 * Stays null unless a subclass assigns it; getErrorMessage only reads it.
	 */
	protected String errorMessage = null;

	public AbstractSettingsPanel() {
		super(new BorderLayout());

		imageLoader = new IconCache(Resources.getResourcePath("/images/"));

		// All three buttons share radioListener, so any selection change re-runs
		// refreshEnabledState.
		alwaysButton.addActionListener(radioListener);
		onDemandButton.addActionListener(radioListener);
		neverButton.addActionListener(radioListener);

	}

	protected abstract void reset();

	/**
	 * Update the GUI based on the settings object supplied.
	 */
	public abstract void setToSettings(UserSettings userSettings);

	/**
	 * Wrap up the current settings into a user setting object.
	 */
	public abstract UserSettings getSettings();

	/**
	 * restore yields a String (an error message), a UserSettings, or something else. The
	 * PluginExceptions thrown for the first and last cases are caught by this method's own catch,
	 * as is any exception from setToSettings. So a failed load logs at severe, applies a fresh
	 * createSettings() to the GUI and returns it instead of propagating.
	 */
	public UserSettings restoreSettings(String propPath) throws PluginException {

		try {

			Object obj = createSettings().restore(propPath);

			if (obj != null && obj instanceof String) {

				throw new PluginException((String) obj);
			}

			else if (obj != null && obj instanceof UserSettings) {

				HeadwayLogger.info(" properties loaded from " + propPath);

				setToSettings((UserSettings) obj);
				return (UserSettings) obj;
			} else {

				throw new PluginException("Unknown Problem in loadProperties");
			}

		} catch (Exception e) {

			HeadwayLogger.severe(" (hence loading default settings): " + e);
			
			UserSettings settings = createSettings();
			setToSettings(settings);
			return settings;

		}

		
	}

	/**
	 * Called once per restore attempt, and again in the fallback path to produce the defaults;
	 * subclasses may override it to supply their own settings type.
	 */
	protected UserSettings createSettings() {
		return new UserSettings(this);

	}

	/**
	 * Unlike restoreSettings, failures propagate: a String result becomes a PluginException
	 * prefixed "[ERROR] ", a File result is logged with its absolute path, and null or any other
	 * type throws.
	 */
	public void saveSettings(String propPath) throws PluginException {

		UserSettings s = getSettings();

		Object obj = s.save(propPath);

		if (obj != null && obj instanceof String) {

			throw new PluginException("[ERROR] " + obj);

		} else if (obj != null && obj instanceof File) {

			HeadwayLogger.info(" properties successfully saved to " + ((File) obj).getAbsolutePath());

		} else {

			throw new PluginException("[ERROR] Unknown Problem in saveProperties");

		}

	}

	public SeaviewApplication getResources() {

		return sharedResources;
	}

	/**
	 * enabled is true only when always or on demand is selected; with never selected, or with no
	 * button selected, the panel's other components are disabled.
	 */
	protected void refreshEnabledState() {

		setEnabledRecursive(this, alwaysButton.isSelected() || onDemandButton.isSelected());
	}

	/**
	 * Recurses along the tree of this components children, enabling or
	 * disabling every component except the panel controls.
	 */
	protected void setEnabledRecursive(Component c, boolean enabled) {

		// don't touch the check stuff
		if (isPanelControl(c))
			return;

		// The panel itself and every non-control descendant receive the flag; a control returns
		// before this point, so nothing beneath it is visited.
		c.setEnabled(enabled);

		// Each Swing component is an AWT Container, so this walks the whole component tree
		// depth-first.
		if (c instanceof Container) {

			Container container = (Container) c;
			for (int i = 0; i < container.getComponentCount(); i++) {

				Component internalComponent = container.getComponent(i);
				setEnabledRecursive(internalComponent, enabled);

			}

		}

	}

	/**
	 * Compares by identity, so only these exact four instances count as controls.
	 */
	protected boolean isPanelControl(Component c) {
		return c == alwaysButton || c == onDemandButton || c == neverButton || c == checkLabel;
	}

	public JComponent getComponent() {
		return this;
	}

	public String getErrorMessage() {
		
		return errorMessage;
	}
	
}
