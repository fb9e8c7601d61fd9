package com.miretra.widgets.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;

/** The shared file choosers: one kept per key, filters by extension, settings kept between uses. */
class FileChooserTest {

  @Test
  void registryKeepsChoosersAndFiltersMatchExtensions() {
    FileChooserRegistry registry = FileChooserRegistry.getInstance();
    assertSame(registry.getChooser("export"), registry.getChooser("export"));
    assertNotSame(registry.getChooser("export"), registry.getDefaultChooser());

    FileChooser chooser = registry.createChooser();
    chooser.addFilter("xml", "XML files (*.xml)");
    chooser.setShowAllFilesFilter(false);
    FileFilter filter = chooser.getSelectedFilter();
    assertEquals("XML files (*.xml)", filter.getDescription());
    assertTrue(filter.accept(new File("a/Diagram.XML")));
    assertFalse(filter.accept(new File("a/diagram.png")));
    assertEquals(1, chooser.getChooser().getChoosableFileFilters().length);

    chooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setMultiSelection(false);
    assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getChooser().getFileSelectionMode());
    chooser.clearFilters();
    assertEquals(0, chooser.getChooser().getChoosableFileFilters().length);
  }
}
