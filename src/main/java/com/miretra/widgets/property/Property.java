package com.miretra.widgets.property;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A basic class to represent a property, used by PropertyTableModel.
 */
public abstract class Property {

  protected final String name;

  private boolean valueSet;

  private boolean optional;

  private String tooltip = null;

  /**
   * Creates a property with the optional flag set.
   */
  public Property(String name) {
    // The one-argument form sets the optional flag to true.
    this(name, true);
  }

  public Property(String name, boolean optional) {
    this.name = name;
    // The constructor argument is stored as the optional flag.
    this.optional = optional;
  }


  /**
   * Retrieve the property value. If no value is set, then return null.
   */
  public abstract Object getValue();

  /**
   * Assign a value entered in the table.
   */
  protected boolean trySet(Object value) {
    // trySet passes true and setValue and reset pass false. The shown subclasses ignore this flag
    // and assign in both cases.
    return assignValue(value,true);
  }

  /**
   * Set the property value, returning true, or returning false if there's
   * an error with the value.
   */
  protected abstract boolean assignValue(Object value, boolean fromTable);


  /**
   * Defaults to true; override to disable all editing for this property.
   */
  public boolean isEditable() {
    return true;
  }


  /**
   * Get a renderer appropriate to this property. The default gets
   * the renderer for the Object.class from the table.
   */
  public TableCellRenderer getRenderer(JTable table) {
    return table.getDefaultRenderer(Object.class);
  }


  /**
   * Get a cell editor appropriate to this property. The default gets
   * the editor for the String.class from the table. Override this method to
   * provide your own custom editor.
   */
  public TableCellEditor getEditor(JTable table) {
    return table.getDefaultEditor(String.class);
  }


  /**
   * Tests whether this property has a valid value. By default, a property
   * flagged as optional is valid; otherwise it requires a non-null value.
   */
  public boolean isValid() {
    // An optional property is always valid. Any other property needs a non-null value.
    return isOptional() ? true : getValue()!=null;
  }


  /**
   * Get the string representation of this property, by default the
   * toString() of the value, or null if there is no value.
   */
  public String asText() {
    return (getValue()==null ? null : getValue().toString());
  }


  /**
   * Get the raw value for this property; defaults to the String returned
   * by asText.
   */
  public Object getRawValue() {
    // Subclasses such as BooleanProperty return a typed value instead.
    return asText();
  }


  //
  // Methods to control emptying or setting the value
  //


  /**
   * Returns the property name.
   */
  public final String getName() {
    return name;
  }


  /**
   * Set the value of this property and mark it as set.
   */
  public final void setValue(Object value) {
    // The property is marked as set even when assignValue returns false.
    assignValue(value,false);
    valueSet = true;
  }


  /**
   * Reset this Property to have no value, that is 'un-assign' the value that
   * it had before.
   */
  public final void reset() {
    // The flag is cleared before the null is assigned. After this, the table shows an empty cell
    // and refuses edits.
    valueSet = false;
    assignValue(null,false);
  }


  /**
   * Returns true if this property's value is set.
   */
  public final boolean isValueSet() {
    return valueSet;
  }



  /**
   * Returns the optional flag.
   */
  public final boolean isOptional() {
    return optional;
  }

  /**
   * Sets the optional flag. A set property with a null value that is not
   * flagged is shown with the required label in a PropertyTable.
   */
  public final void setOptional(boolean optional) {
    this.optional = optional;
  }

  /**
   * The label to use to replace a 'null' value in the table.
   */
  public final String getRequiredLabel() {
    // PropertyCellRenderer shows this for a set, null-valued property that is not flagged
    // optional.
    return "(required)";
  }

  /**
   * No-op.
   */
  public final void setHint(String hint) {
  }

  public String getTooltip() {
    return tooltip;
  }

  public void setTooltip(String text) {
   this.tooltip = text;
  }

  public String toString() {
    return "[Property: " +name +"=" +getValue() +"]";
  }

}
