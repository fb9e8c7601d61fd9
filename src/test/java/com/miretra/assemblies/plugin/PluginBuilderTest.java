/*
 * Drives PluginBuilder against a temporary folder that plays the workspace, the license folder and
 * the build root. The first test pre-writes the XML files a check leaves in the build folder. An
 * unlicensed build then reports through the listener, and the builder's getters, the offenders
 * renderer and a save and restore of the settings are checked. The second test uses a driver that
 * always succeeds and reaches the violations table through the component the builder hands out. It
 * checks selection, click forwarding and the ignoreError flag passed to the listener.
 */
package com.miretra.assemblies.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.plugin.settings.CheckFrequency;
import com.miretra.assemblies.plugin.viewer.BuildOffendersPanel;
import com.miretra.assemblies.plugin.settings.IUserSettings;
import com.miretra.assemblies.plugin.settings.UserSettings;
import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.assemblies.seaview.headless.HeadlessArguments;
import com.miretra.assemblies.seaview.headless.HeadlessMain;
import com.miretra.foundation.layering.runtime.api.IViolation;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginBuilderTest {

	/**
	 * JUnit gives each test a fresh folder, so files written by one test never reach the other.
	 */
	@TempDir
	File dir;

	/** A build tells the listener and hands back what check-architecture left in the build folder; the settings survive a save and restore. */
	@Test
	void buildTellsTheListenerAndReadsTheBuildData() throws Exception {
		// The builder reads its results back from this build folder under the path it was given.
		File out = new File(dir, "build");
		out.mkdirs();
		write(new File(out, "diagrams.xml"), "<diagrams><diagram name=\"layers\" num-violations=\"1\" num-weighted-violations=\"2\" image=\"diagram0.png\"/></diagrams>");
		write(new File(out, "violations.xml"), "<architecture-violations count=\"1\"><violation from=\"shop.util.Money\" to=\"shop.ui.View\" new=\"true\" weight=\"2\" diagram=\"layers\"/></architecture-violations>");
		write(new File(out, "offenders.xml"), "<offenders><offender name=\"shop.ui\" type=\"package\" xs=\"3\" old-xs=\"2\" size=\"9\"><metric name=\"Tangled\" value=\"0.25\"/></offender></offenders>");

		// The license folder is the empty temporary folder, so the driver has no license to run
		// with.
		HeadlessMain driver = new HeadlessMain(null, new FolderLicenseSettings(dir));
		List told = new ArrayList();
		// The listener records each call as a pair of the builder and its ignoreError flag, so the
		// assertions can see both the order and the values.
		PluginBuilder builder = new PluginBuilder(driver, dir.getPath(), (b, ignoreError) -> told.add(List.of(b, ignoreError)));
		UserSettings settings = new UserSettings();
		settings.setRepository(new File(dir, "repo").getPath());
		settings.setProject("shop");
		settings.setOnDemand(true);
		settings.setEnabled(true);
		// unlicensed here, so the build leaves the folder as it was
		builder.build(settings, new File(dir, "p.xml").getPath(), null, false, null);

		// the refused run is the listener's to report
		assertEquals(List.of(List.of(builder, false)), told);
		assertTrue(builder.isLayeringConfigured());
		// One model, from the single diagram entry in diagrams.xml.
		assertEquals(1, builder.getNumLayeringModels());
		IViolation v = (IViolation) builder.getViolations().get(0);
		assertEquals("shop.util.Money", v.getFrom());
		// new="true" in violations.xml becomes isNew on the parsed violation.
		assertTrue(v.isNew());
		Object offender = builder.getBuildOffenders().get(0);
		// The Tangled column renders the offender's Tangled metric as a percentage: 0.25 becomes
		// "25%" in row 0, column 1.
		JLabel tangled = (JLabel) new BuildOffendersPanel().new TangledColumn().getCellRenderer()
				.getTableCellRendererComponent(new JTable(), offender, false, false, 0, 1);
		assertEquals("25%", tangled.getText());

		// saveState writes into the folder, and a fresh builder with no listener restores from the
		// same folder, so only persisted state survives.
		builder.saveState(dir.getPath());
		PluginBuilder again = new PluginBuilder(driver, dir.getPath(), null);
		again.restoreState(dir.getPath());
		IUserSettings restored = again.getSettingsData();
		assertEquals("shop", restored.getProjectName());
		assertEquals(CheckFrequency.ON_DEMAND, restored.getCheckSchedule());
		// The snapshot was never set, so it comes back as the default MOST_RECENT_SNAP.
		assertEquals(UserSettings.MOST_RECENT_SNAP, restored.getSnapshot());
	}

	/** The components the builder hands out are panels: a selected row and row clicks reach the caller through the table each holds, and a run that succeeded asks for no error report. */
	@Test
	void tablesOfTheComponentsAndTheStatusReachTheCaller() throws Exception {
		File out = new File(dir, "build");
		out.mkdirs();
		write(new File(out, "violations.xml"), "<architecture-violations count=\"1\"><violation from=\"shop.util.Money\" to=\"shop.ui.View\" new=\"true\" weight=\"2\" diagram=\"layers\"/></architecture-violations>");
		// a driver whose run succeeds, to see the status passed on
		HeadlessMain driver = new HeadlessMain(null, new FolderLicenseSettings(dir)) {
			public int run(HeadlessArguments args) {
				return STATUS_OK;
			}
		};
		List told = new ArrayList();
		// Only the ignoreError flag is recorded here, one entry per report.
		PluginBuilder builder = new PluginBuilder(driver, dir.getPath(), (b, ignoreError) -> told.add(ignoreError));
		List clicks = new ArrayList();
		JComponent violations = builder.getViolationsTableComponent(new MouseInputAdapter() {
			public void mouseClicked(MouseEvent e) {
				clicks.add(e);
			}
		});
		// Reaches the table through the panel's layout: component 0 is a container whose component
		// 1 is a scroll pane around the table. A change to that layout breaks this cast chain.
		JTable table = (JTable) ((JScrollPane) ((Container) violations.getComponent(0)).getComponent(1)).getViewport().getView();
		table.setRowSelectionInterval(0, 0);
		assertEquals("shop.util.Money", ((IViolation) builder.getFirstSelectedItem(violations)).getFrom());
		// A MOUSE_CLICKED event at (5, 5) with click count 1; dispatchEvent delivers it on this
		// thread, so the listener has already run when the next line checks it.
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		assertEquals(1, clicks.size());

		builder.build(new UserSettings(), new File(dir, "p.xml").getPath(), null, false, null);
		// The successful run makes the builder call the listener once with ignoreError true.
		assertEquals(List.of(true), told);
	}

	/**
	 * try-with-resources closes the writer, so the file is complete before the builder reads it.
	 */
	private static void write(File f, String text) throws Exception {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}
}
