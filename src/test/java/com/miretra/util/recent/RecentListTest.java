/*
 * Pushes five strings into a recent list capped at three, saves it with other values into an
 * options file, reloads the file, and restores the list into a new list that already holds a
 * pinned entry. Then saves and restores a recent-files list of two files, where gone.txt is never
 * written to disk. The title and indent values check that =, brackets, a backslash and leading
 * spaces survive the round trip.
 */
package com.miretra.util.recent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import com.miretra.util.options.Options;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A recent list saved into the options file and restored from it. */
class RecentListTest {

  @TempDir
  File dir;

  @Test
  void savesAndRestoresThroughTheOptionsFile() throws Exception {
    RecentList recents = new RecentList(3);
    // With a cap of 3, pushing b again moves it to the front instead of adding a duplicate.
    // Traced: a,b,c gives c,b,a; b gives b,c,a; d gives d,b,c, and a is dropped.
    for (String s : new String[] {"a", "b", "c", "b", "d"})
      recents.push(s);
    assertEquals("d", recents.getFirst());

    File file = new File(dir, "options.ini");
    Options options = Options.load(file);
    recents.save(options);
    options.getSection("window").putBoolean("maximised", true);
    options.put("title", "x = [1]\\y");
    options.put("indent", "  ");
    options.save();

    Options read = Options.load(file);
    assertEquals("x = [1]\\y", read.get("title"));
    assertEquals("  ", read.get("indent"));
    assertTrue(read.getSection("window").getBoolean("maximised", false));
    RecentList restored = new RecentList(3);
    // The pinned entry is added before restore and ends up at index 3, after the three restored
    // entries, while size() still reports 3, so pinned entries are counted apart from the recent
    // ones.
    restored.pin("pinned");
    restored.restore(read);
    assertEquals(3, restored.size());
    assertEquals("d", restored.get(0));
    assertEquals("c", restored.get(2));
    assertEquals("pinned", restored.get(3));

    RecentFiles files = new RecentFiles(2);
    files.push(new File(dir, "gone.txt"));
    files.push(file);
    files.save(read);
    RecentFiles back = new RecentFiles(2);
    back.restore(read);
    assertEquals(1, back.size());
  }
}
