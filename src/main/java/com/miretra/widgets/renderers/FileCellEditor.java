package com.miretra.widgets.renderers;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.app.FileChooserRegistry;

/**
 * An table cell editor for file values that uses a file selector for the edit
 * button.
 */
public class FileCellEditor extends AbstractCellEditor implements TableCellEditor {

	private File file;
	private JLabel label;

	/**
	 * The chooser is taken from the shared registry when the editor is created.
	 */
	private FileChooser fileChooser = FileChooserRegistry.getInstance().getDefaultChooser();

	private String dialogTitle;

	/**
	 * Constructor for the FileCellEditor object.
	 */
	public FileCellEditor() {

		label = new JLabel();

		label.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent me) {
				// Shows the current file before the chooser opens.
				updateLabel();
				File selectedFile = fileChooser.chooseFile(label, dialogTitle);
				// A null result (no choice) keeps the previous file, which then becomes the
				// committed value.
				if (selectedFile != null)
				    FileCellEditor.this.file = selectedFile;

				updateLabel();
				// Every press ends editing, whether or not a file was picked.
				FileCellEditor.this.fireEditingStopped();
			}
		});
	}

	private void updateLabel() {
		if (file != null)
			label.setText(file.getAbsolutePath());
		else
			label.setText("");
	}

	/**
	 * Gets the fileChooser attribute of the FileCellEditor object.
	 * 
	 * @return the fileChooser value
	 */
	public FileChooser getFileChooser() {
		return fileChooser;
	}

	public void setDialogTitle(String s) {
		dialogTitle = s;
	}

	/**
	 * Gets the cellEditorValue attribute of the FileCellEditor object.
	 * 
	 * @return the cellEditorValue value
	 */
	public Object getCellEditorValue() {
		return file;
	}

	/**
	 * Gets the tableCellEditorComponent attribute of the FileCellEditor object.
	 * 
	 * @param table
	 * @param value
	 * @param isSelected
	 * @param row
	 * @param column
	 * @return the tableCellEditorComponent value
	 */
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// The value must be a File or null. The label is refreshed here and on a mouse press.
		file = (File) value;
		updateLabel();
		return label;
	}

}
