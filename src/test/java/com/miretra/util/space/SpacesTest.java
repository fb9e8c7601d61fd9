/*
 * Builds the same two entries as a folder and as a zip: a manifest naming a main class, and a text
 * file under a/. Runs identical checks on the Space opened for each: the manifest's Main-Class,
 * reading an entry's bytes, a scan that reports the nested entry, and null for a missing name.
 * Ends with the path helpers: a relative link resolved against a page's folder, and a path that
 * climbs above the root.
 */
package com.miretra.util.space;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spaces over a folder and over a zip give the same entries. */
class SpacesTest {

  @TempDir
  File dir;

  @Test
  void foldersAndZipsListAndReadEntries() throws Exception {
    File folder = new File(dir, "tree");
    new File(folder, "META-INF").mkdirs();
    new File(folder, "a").mkdirs();
    Files.write(new File(folder, "META-INF/MANIFEST.MF").toPath(), "Manifest-Version: 1.0\nMain-Class: x.Y\n".getBytes("UTF-8"));
    Files.write(new File(folder, "a/b.txt").toPath(), "bee".getBytes("UTF-8"));
    File zip = new File(dir, "tree.zip");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
      z.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
      z.write("Manifest-Version: 1.0\nMain-Class: x.Y\n".getBytes("UTF-8"));
      z.putNextEntry(new ZipEntry("a/b.txt"));
      z.write("bee".getBytes("UTF-8"));
    }
    for (File f : new File[] {folder, zip}) {
      Space s = Spaces.open(f);
      // The Space returned by Spaces.open is opened before any entry is read, and it is closed at
      // the end of each pass.
      s.open();
      assertEquals("x.Y", Spaces.readManifest(s).getMainAttributes().getValue("Main-Class"));
      try (InputStream in = s.getInputStream(s.getEntry("a/b.txt"))) {
        assertEquals("bee", new String(in.readAllBytes(), "UTF-8"));
      }
      final List names = new ArrayList();
      // The visitor collects each name it is handed. The check only needs a/b.txt among them, so
      // the exact set, including any folder entries, is left open.
      s.scan(new EntryVisitor() {
        public void visit(Entry e) {
          names.add(e.getName());
        }
      }, true);
      assertTrue(names.contains("a/b.txt"), names.toString());
      assertNull(s.getEntry("none"));
      s.close();
    }
    // ../d.png is resolved against a/b/c.html: the base folder is a/b, and one .. climbs to a,
    // which gives a/d.png.
    assertEquals("a/d.png", Spaces.resolveRelative("../d.png", "a/b/c.html"));
    // From a, two .. steps would climb above the root, and that resolves to null.
    assertNull(Spaces.resolvePath("../../x", "a"));
  }
}
