package com.miretra.seaview.browser.common;

import com.miretra.seaview.browser.BrowserContext;
import com.miretra.widgets.actions.EntryHandler;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.export.Exporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Exports a view to a file in one of its exporters' formats, chosen in a file dialog.
 */
public class ExportHandler implements EntryHandler {

	/**
	 * The exporters of the view, with the file name the dialog proposes.
	 */
	public static class Exporters extends ArrayList {
		private String fileName;
		private String title;

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		/** Sets the title of the file dialog. */
		public void setTitle(String title) {
			this.title = title;
		}
	}

	protected final BrowserContext browser;

	protected final Exporters exporters = new Exporters();

	/** The entry of the export, enabled while there is something to export. */
	public final MenuEntry exportAction = new MenuEntry("Export...");

	public ExportHandler(BrowserContext browser) {
		this.browser = browser;
		exportAction.setHandler(this);
	}

	public void setExportEnabled(boolean enabled) {
		exportAction.setEnabled(enabled);
	}

	public void perform(Action action) {
		exportPerformed(action);
	}

	/**
	 * Asks for the file and its format, then writes it; a failure is shown to the user.
	 */
	public void exportPerformed(Action exportAction) {
		JFileChooser chooser = new JFileChooser();
		if (exporters.title != null)
			chooser.setDialogTitle(exporters.title);
		chooser.setAcceptAllFileFilterUsed(false);
		for (int i = 0; i < exporters.size(); i++) {
			Exporter exporter = (Exporter) exporters.get(i);
			chooser.addChoosableFileFilter(new FileNameExtensionFilter(exporter.getFormatName(), exporter.getExtension()));
		}
		if (exporters.getFileName() != null)
			chooser.setSelectedFile(new File(exporters.getFileName()));
		if (chooser.showSaveDialog(browser.getFrame()) != JFileChooser.APPROVE_OPTION)
			return;
		FileNameExtensionFilter filter = (FileNameExtensionFilter) chooser.getFileFilter();
		Exporter exporter = (Exporter) exporters.get(0);
		for (int i = 0; i < exporters.size(); i++)
			if (((Exporter) exporters.get(i)).getFormatName().equals(filter.getDescription()))
				exporter = (Exporter) exporters.get(i);
		File file = chooser.getSelectedFile();
		if (!file.getName().endsWith("." + exporter.getExtension()))
			file = new File(file.getPath() + "." + exporter.getExtension());
		try (OutputStream out = new FileOutputStream(file)) {
			exporter.export(out);
		} catch (Exception ex) {
			browser.getApplication().getMessenger().showError("Export to " + file + " failed", ex);
		}
	}
}
