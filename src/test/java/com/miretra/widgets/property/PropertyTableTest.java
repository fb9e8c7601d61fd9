/*
 * Puts a section row and one property of each kind into a property table model and clears their
 * values. Each value is then written through setValueAt on column 1, and the test checks the
 * stored value, its text form, and that each change reaches the listener once. Writing a value
 * equal to the current one notifies no one.
 */
package com.miretra.widgets.property;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The property table editing each kind of property through its model. */
class PropertyTableTest {

  @Test
  void editsEachPropertyKind() {
    PropertyTable table = new PropertyTable();
    PropertyTableModel model = new PropertyTableModel();
    table.setModel(model);
    TextProperty text = new TextProperty("Name");
    IntegerProperty number = new IntegerProperty("Count");
    BooleanProperty flag = new BooleanProperty("Locked");
    List options = new ArrayList();
    options.add(new OptionItem(3, "Three"));
    options.add(new OptionItem(7, "Seven"));
    ComboProperty combo = new ComboProperty("Choice", options);
    FileProperty file = new FileProperty("File", new com.miretra.util.options.Options(), null);
    model.addProperty(new SectionProperty("General"));
    model.addProperty(text);
    model.addProperty(number);
    model.addProperty(flag);
    model.addProperty(combo);
    model.addProperty(file);
    final List changed = new ArrayList();
    model.addChangeListener(new PropertyListener() {
      public void onPropertyChanged(Property p, Object old) { changed.add(p.getName()); }
    });
    // Rows 1 to 5 are cleared first, so each later write changes the value and fires one event.
    // Row 0 is the section and is skipped.
    for (int row = 1; row < 6; row++) model.getProperty(row).setValue(null);

    // The table reports the section row's value column as not editable.
    assertFalse(table.isCellEditable(0, 1), "a section row is not edited");
    // Leading and trailing spaces are trimmed, so "  Ann " is stored as Ann.
    model.setValueAt("  Ann ", 1, 1);
    model.setValueAt("12", 2, 1);
    model.setValueAt(Boolean.TRUE, 3, 1);
    // The combo takes an option's key as text: "7" selects the item with key 7, whose label is
    // Seven.
    model.setValueAt("7", 4, 1);
    model.setValueAt(new File("x.txt"), 5, 1);

    assertEquals("Ann", text.getValue());
    assertEquals("12", number.asText());
    // getToggledValue is the opposite of the raw value, so TRUE gives FALSE.
    assertEquals(Boolean.TRUE, flag.getRawValue());
    assertEquals(Boolean.FALSE, flag.getToggledValue());
    assertEquals("7", combo.asText());
    assertEquals("Seven", combo.getValue().toString());
    assertEquals(new File("x.txt"), file.getValue());
    assertEquals(List.of("Name", "Count", "Locked", "Choice", "File"), changed);

    // Ann equals the stored value, so no sixth event is fired.
    model.setValueAt("Ann", 1, 1);
    assertEquals(5, changed.size(), "an unchanged value fires nothing");
  }
}
