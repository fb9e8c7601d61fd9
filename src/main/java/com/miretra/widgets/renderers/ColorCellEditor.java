package com.miretra.widgets.renderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ColorCellEditor extends AbstractCellEditor implements TableCellEditor, 
ActionListener { 
	//Variables
	JButton button;
	JColorChooser colorChooser;
	JDialog dialog;
	protected static final String EDIT = "edit";
	/**
	 * Static, so every editor instance shares the chosen colour. Each edit starts from the edited
	 * cell's own value.
	 */
	protected static Color selectedColor;
	//Constructor
	public ColorCellEditor(Component parent)
	 {
	  button = new JButton();
	  button.setActionCommand(EDIT);
	  button.addActionListener(this);
	  button.setBorderPainted(false);
	  //Set up the dialog that the button brings up.
	  colorChooser = new JColorChooser();
	  // With no parent, the button anchors the dialog.
	  dialog = JColorChooser.createDialog(parent!=null?parent:button,
	                                        "Pick a Color",
	                                        true,  //modal
	                                        colorChooser,
	                                        this,  //OK button handler
	                                        null); //no CANCEL button handler
	}
	//implement action listener
	public void actionPerformed(ActionEvent e) {
	  if (EDIT.equals(e.getActionCommand())) {
	       //The user has clicked the cell, so bring up the dialog.
	       button.setBackground(selectedColor);
	       colorChooser.setColor(selectedColor);
	       // The dialog is modal, so this returns only after it closes. By then OK has stored the
	       // colour.
	       dialog.setVisible(true);
	       //Make the renderer reappear.
	       fireEditingStopped();
	  } else { //User pressed dialog's "OK" button.
	       // Any command other than EDIT is taken as the dialog's OK button.
	       selectedColor = colorChooser.getColor();
	  }
	}
	//implement TableCellEditor
	public Object getCellEditorValue() {
	return selectedColor; }
	public Component getTableCellEditorComponent
	             (JTable table, Object value, boolean isSelected, int row, int column)
	{
	 // The cell value must be a Color or null.
	 selectedColor = (Color) value;
	 return button;
	}
	
}
