/*
 * Checks two parts of the launcher. The usage block printer is checked by capturing System.out.
 * The options loading of SeaviewMain is checked with an application folder whose paths.ini points
 * options-dir at a separate folder and whose conf/options.ini ships defaults.
 */
package com.miretra.assemblies.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.util.args.OptionSet;
import com.miretra.util.options.Options;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the usage block, and the options the launcher reads from the application folder. */
class SeaviewLauncherTest {

  @TempDir
  File dir;

  @Test
  void usageBlockPadsTheTitleAndListsEachItemOnce() {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, even if printing throws.
    System.setOut(new PrintStream(out, true));
    try {
      SeaviewLauncher.printBlock("project-spec", new String[] {"file.hsp", "link.hsu"});
      SeaviewLauncher.printEntry("a-title-longer-than-16", "x");
    } finally {
      System.setOut(old);
    }
    String[] lines = out.toString().split("\\R");
    assertEquals(3, lines.length);
    // The title is padded to 16 columns: "project-spec" is 12 characters, so 4 spaces follow it. A
    // later item gets 16 spaces and no title, and a title longer than 16 gets one space.
    assertEquals("project-spec    file.hsp", lines[0]);
    assertEquals("                link.hsu", lines[1]);
    assertEquals("a-title-longer-than-16 x", lines[2]);
  }

  @Test
  void firstStartTakesTheShippedOptionsAndSavesThemAsTheUsers() throws Exception {
    File app = new File(dir, "app");
    new File(app, "conf").mkdirs();
    File opts = new File(dir, "opts");
    Files.write(new File(app, "paths.ini").toPath(), ("options-dir=file:" + opts.getAbsolutePath() + "\n").getBytes("UTF-8"));
    Files.write(new File(app, "conf/options.ini").toPath(), "[controller]\ndestroy-before-load=true\n".getBytes("UTF-8"));

    SeaviewMain launcher = new SeaviewMain(new OptionSet(new String[] {"-app-dir=" + app.getAbsolutePath(), "missing.hsp"}));
    Options options = launcher.loadOptions();
    assertTrue(options.getSection("controller").getBoolean("destroy-before-load", false));
    assertEquals(opts.getAbsoluteFile(), options.getFile().getParentFile().getAbsoluteFile());
    // The shipped values are read, but the user's file under options-dir is not written until save
    // is called.
    assertFalse(options.getFile().exists());

    options.getSection("controller").putBoolean("destroy-before-load", false);
    options.save();
    assertFalse(launcher.loadOptions().getSection("controller").getBoolean("destroy-before-load", true), "the user's file wins once saved");
  }
}
