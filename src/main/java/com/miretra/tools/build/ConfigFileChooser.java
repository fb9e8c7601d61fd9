/*
 * A file field for the XML configuration file that keeps the chooser's selected file in step with
 * the text field. Each key release turns the typed text into the selection, browsing writes the
 * picked path into the text, and setFile sets the directory, the text and the selection together.
 */
package com.miretra.tools.build;

import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.chooser.FileChooserField;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

public class ConfigFileChooser extends FileChooserField {

	public ConfigFileChooser(FileChooser fc) {
		super(fc);
		textField.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent evt) {
				updateFromText();
			}
		});
	}
	
	/**
	 * The whole text is re-read on every key release, so a path that is only partly typed is
	 * briefly the selection.
	 */
	private void updateFromText() {
		File file = new File(textField.getText());
		chooser.setSelectedFile(file);
	}
	

	@Override
	protected void browse() {
		
		File xmlfile = chooser.chooseFile(this, "XML configuration file");
		if (xmlfile == null) {
			return;
		}

		textField.setText(xmlfile.getAbsolutePath());
		chooser.setSelectedFile(xmlfile);
		
		// The next browse opens in the folder of the file just chosen.
		chooser.setCurrentDirectory(xmlfile.getParentFile());

	}
	
	/**
	 * Lets the user type the file name, or only browse for it.
	 */
	public void setTextEditable(boolean editable) {
		textField.setEditable(editable);
	}

	public void setFile(File file) {
		chooser.setCurrentDirectory(file.getParentFile());
		textField.setText(file.getAbsolutePath());
		chooser.setSelectedFile(file);
		
	}

}
