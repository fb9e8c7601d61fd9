/*
 * Presents a property table with two sections, one for a diagram (a LayerCollection) and one for a
 * single selected cell. Each edit made in the table becomes an edit operation run through the
 * diagram's layering system. showDiagram fills the diagram rows and records the diagram,
 * showSelection fills or clears the cell rows, and reset clears both. The model listens to its own
 * properties, so onPropertyChanged matches the changed property by identity to pick an operation
 * class. It builds diagram-section operations on the recorded diagram and cell-section operations
 * on the remembered cell. Two inner property types add rules: one asks before unlocking, the other
 * allows text edits only while the diagram is unlocked.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.operation.AppendCellTextAction;
import com.miretra.foundation.layering.operation.CellLabelAction;
import com.miretra.foundation.layering.operation.RemoveOperation;
import com.miretra.foundation.layering.operation.RenameOp;
import com.miretra.foundation.layering.operation.RenameOperation;
import com.miretra.foundation.layering.operation.SetAltColorOperation;
import com.miretra.foundation.layering.operation.SetBooleanFlagAction;
import com.miretra.foundation.layering.operation.SetBooleanOperation;
import com.miretra.foundation.layering.operation.SetColorOperation;
import com.miretra.foundation.layering.operation.SetNameAction;
import com.miretra.foundation.layering.operation.SetTextAction;
import com.miretra.foundation.layering.operation.SetYesNoAction;
import com.miretra.foundation.layering.operation.UnlinkOperation;
import com.miretra.util.options.Options;
import com.miretra.widgets.app.ErrorDialog;
import com.miretra.widgets.property.BooleanProperty;
import com.miretra.widgets.property.ColorProperty;
import com.miretra.widgets.property.Property;
import com.miretra.widgets.property.PropertyListener;
import com.miretra.widgets.property.PropertyTableModel;
import com.miretra.widgets.property.SectionProperty;
import com.miretra.widgets.property.TextProperty;
import com.miretra.widgets.property.VisibilityProperty;

import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.JTable;

public class DiagramPropertiesModel extends PropertyTableModel implements PropertyListener {

  /**
   * Serves as the parent of the unlock prompt and gets focus back after each table edit.
   */
  private final JTable table;

  private final TextProperty name;

  private final BooleanProperty enforce;

  private final BooleanProperty locked;

  private final BooleanProperty strict;

  private final BooleanProperty drill;

  private final TextProperty excludes;

  private final TextProperty description;

  private final TextProperty cellName;

  private final TextProperty cellDescription;

  private final TextProperty cellPattern;

  private final VisibilityProperty visibility;

  private final ColorProperty background;

  private final ColorProperty foreground;

  // set by showDiagram
  private LayerCollection diagram;

  // maintained to support onPropertyChanged
  private Cell cell;

  /**
   * Holds the show-unlocking-diagram-message flag, which LockedFlagProperty reads and can switch
   * off.
   */
  private Options preferences;

  public DiagramPropertiesModel(JTable table, Options prefs) {

    preferences = prefs;

    this.table = table;

    name = new TextProperty("Name", false);
    name.setTooltip("Set diagram name.");

    // Turning this row off from the table may show a confirmation prompt first.
    locked = new LockedFlagProperty("Locked");
    locked.setTooltip("Prevent moving items to a new parent within the diagram - make structural changes under the Structural tab.");

    enforce = new BooleanProperty("Enforce");
    enforce.setTooltip("Set to Yes if diagram to be enforced in IDE.");

    strict = new BooleanProperty("Strict");
    strict.setTooltip("Set to Yes if a layer can only use the layer beneath it.");

    // Shows and edits the root cell's pattern, and is editable only while the diagram is unlocked.
    excludes = new UnlockedOnlyText("Excludes", true);
    excludes.setTooltip("Add patterns to exclude from processing.");

    description = new TextProperty("Description", true);
    description.setTooltip("Diagram description.");

    cellName = new TextProperty("Name", true);
    cellName.setTooltip("Set cell name.");

    cellDescription = new TextProperty("Description", true);
    cellDescription.setTooltip("Set cell description.");

    // Like excludes, the cell pattern is editable only while the current diagram is unlocked.
    cellPattern = new UnlockedOnlyText("Pattern", true);
    cellPattern.setTooltip("Set cell pattern.");

    visibility = new VisibilityProperty("Visibility");
    visibility.setTooltip("Set to private if only local dependencies allowed to/from this cell, i.e. to/from cells with the same parent.");

    drill = new BooleanProperty("Drill");
    drill.setTooltip("Set to Yes to enable child pattern resolution for this cell (if cell is grey for example), even if cell collapsed.");

    background = new ColorProperty("Background");
    background.setTooltip("Set background color.");

    foreground = new ColorProperty("Foreground");
    foreground.setTooltip("Set foreground color.");

    // Rows appear in addProperty order: a header, six diagram rows, a header, then seven cell
    // rows.
    addProperty(new SectionProperty("Diagram:"));
    addProperty(name);
    addProperty(locked);
    addProperty(enforce);
    addProperty(strict);
    addProperty(excludes);
    addProperty(description);

    addProperty(new SectionProperty("Selected cell:"));
    addProperty(cellName);
    addProperty(cellDescription);
    addProperty(cellPattern);
    addProperty(visibility);
    addProperty(drill);
    addProperty(background);
    addProperty(foreground);

    // The model listens to its own properties, so every accepted table edit reaches
    // onPropertyChanged.
    addChangeListener(this);

  }

  /**
   * Set up the property list with all diagram properties.
   * 
   * Nulls the internal cell reference - see showSelection
   */
  public void showDiagram(LayerCollection diagram) {

    // reset nulls both references and clears all rows, so the cell section stays empty until
    // showSelection runs again. The diagram is recorded only after the new values are set.
    reset();

    name.setValue((Object) diagram.getName());
    enforce.setValue(new Boolean(diagram.isEnforced()));
    locked.setValue(new Boolean(diagram.isLocked()));
    strict.setValue(new Boolean(diagram.isStrict()));
    description.setValue((Object) diagram.getDescription());
    // This row's value comes from the root cell's pattern, not from a field of the diagram itself.
    excludes.setValue(diagram.getRoot().getPattern());

    this.diagram = diagram;
    // reset has already fired once with empty rows, and this second fire shows the filled values.
    fireTableDataChanged();

  }

  /**
   * Clears every row and both references. Until showDiagram runs again, any property change is
   * only logged as an anomaly.
   */
  public void reset() {
    diagram = null;
    cell = null;
    name.reset();
    enforce.reset();
    locked.reset();
    strict.reset();
    description.reset();
    excludes.reset();
    cellName.reset();
    cellDescription.reset();
    cellPattern.reset();
    visibility.reset();
    drill.reset();
    background.reset();
    foreground.reset();
    fireTableDataChanged();
  }

  /**
   * Show properties for selected cell - decoupled from showDiagram so as not
   * to recreate the entire table on item (un)selection.
   */
  public void showSelection(LayerRule[] selectedItems) {

    // The cell rows are filled only when exactly one item is selected and it is a Cell. A null
    // array, an empty one, two selected cells or a non-Cell item all clear the rows and null the
    // cell.
    if (selectedItems != null && selectedItems.length == 1 && selectedItems[0] instanceof Cell) {
      this.cell = (Cell) selectedItems[0];
      this.cellName.setValue((Object) cell.getName());
      this.cellDescription.setValue((Object) cell.getDescription());
      this.cellPattern.setValue(cell.getPattern());
      this.visibility.setValue((Object) cell.getVisibility());
      this.drill.setValue(Boolean.valueOf(cell.isDrillEnabled()));
      // Background comes from getColor and foreground from getAltColor, both called with false.
      this.background.setValue(cell.getColor(false));
      this.foreground.setValue(cell.getAltColor(false));
    } else {
      this.cell = null;
      this.cellName.reset();
      this.cellDescription.reset();
      this.cellPattern.reset();
      this.visibility.reset();
      this.drill.reset();
      this.background.reset();
      this.foreground.reset();
    }

    fireTableDataChanged();

  }

  @Override
  public void setValueAt(Object arg0, int arg1, int arg2) {
    // After the base class stores the value, the whole table is redrawn and keyboard focus goes
    // back to the table.
    super.setValueAt(arg0, arg1, arg2);
    fireTableDataChanged();
    table.requestFocus();
  }

  public void onPropertyChanged(Property property, Object data) {

    // Every edit needs a diagram recorded by showDiagram. Without one, the change is only reported
    // on stderr.
    if (diagram != null) {
      EditContext operation = null;

      // Diagram rows are checked first. Cell rows are considered only when a cell is remembered.
      if ((property == name) || (property == description) || (property == enforce) || (property == excludes) || (property == strict) || (property == locked)) {
        // The following all based on the underlying diagram model:
        if (property == name) {
          // Each diagram row maps to its own operation class, built on the diagram with the row's
          // value in text form.
          operation = new SetNameAction(diagram, property.asText());
        } else if (property == description) {
          operation = new SetTextAction(diagram, property.asText());
        } else if (property == enforce) {
          operation = new SetBooleanFlagAction(diagram, property.asText());
        } else if (property == locked) {
          operation = new SetYesNoAction(diagram, property.asText());
        } else if (property == strict) {
          operation = new RemoveOperation(diagram, property.asText());
        } else if (property == excludes) {
          operation = new AppendCellTextAction(diagram, property.asText(), false);
        }
      } else if (cell != null) {
        // The following all based on a selected Cell:
        if (property == cellPattern) {
          // Each cell row maps to its own operation class, built on the remembered cell with the
          // row's text form.
          operation = new RenameOperation(cell, property.asText());
        } else if (property == cellName) {
          operation = new CellLabelAction(cell, property.asText());
        } else if (property == cellDescription) {
          operation = new UnlinkOperation(cell, property.asText());
        } else if (property == drill) {
          operation = new SetBooleanOperation(cell, property.asText());
        } else if (property == visibility) {
          operation = new RenameOp(cell, property.asText());
        } else if (property == background) {
          // The two colour rows pass the stored value cast to Color instead of text.
          operation = new SetColorOperation(cell, (Color) property.getValue());
        } else if (property == foreground) {
          operation = new SetAltColorOperation(cell, (Color) property.getValue());
        }
      } else {
    	  // This branch is reached when a cell row changes with no cell selected, or for any
    	  // property not listed above. The change is only logged.
    	  System.err.println("DiagramPropertiesModel - unhandled property: " + property.getName());
      }
 

      if (operation != null) {
        // Only a matched property yields an operation, and that operation is applied through the
        // diagram's layering system.
        diagram.getLayeringSystem().performEdit(operation);
      } 
    }

    else {
      System.err.println("DiagramPropertiesModel - Anomaly - propertyChange notification but no current model");
    }

  }

  private class LockedFlagProperty extends BooleanProperty {

    public LockedFlagProperty(String prompt) {
      super(prompt);
    }

    /**
     * Asks for confirmation before the diagram is unlocked.
     */
    @Override
    public boolean assignValue(Object value, boolean fromTable) {

      // Find out if request is to unlock
      if (fromTable == true && value instanceof Boolean && !((Boolean) value).booleanValue()) {
        // A prompt is considered only for table edits that set the flag to false. The preference,
        // which defaults to true, lets the user turn the prompt off.
        if (preferences.getBoolean("show-unlocking-diagram-message", true)) {
          int annoy = new ErrorDialog("Unlock diagram", table).prompt("Are you sure? Unlocking lets you create diagrams whose compositional structure diverges from the structural model. This may be exactly what you want, or it may wreck your head.");
          // The dialog result is tested as a bitmask. If the don't-ask-again bit is set, false is
          // stored so later unlocks skip the dialog.
          if ((annoy & ErrorDialog.DONT_ASK_AGAIN) != 0) {
            preferences.putBoolean("show-unlocking-diagram-message", false);
          }

          if ((annoy & JOptionPane.CANCEL_OPTION) != 0) {
            // Returning without calling super leaves the stored value unchanged, so the diagram
            // stays locked.
            return false;
          }
        }
      }

      // This is reached for locking, for assignments that do not come from the table, for
      // suppressed prompts and for confirmed unlocks.
      return super.assignValue(value, fromTable);

    }

  }

  private class UnlockedOnlyText extends TextProperty {

    public UnlockedOnlyText(String prompt, boolean multi) {
      super(prompt, multi);
    }

    @Override
    public boolean isEditable() {
      // With no diagram shown, these rows are read-only.
      return diagram != null && !diagram.isLocked();
    }

  }

}
