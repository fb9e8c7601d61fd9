/*
 * Checks that a publish script is parsed into entries with a summary, then driven through
 * ScriptPublisher twice against a demo repository, first simulating and then running, while
 * standard output is captured so the log lines of each entry can be counted and read. The
 * repository is then reloaded to count the snapshots of depot alpha. A script whose entry lacks a
 * project attribute must be refused when parsed.
 */
package com.miretra.seaview.pages.publish;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.DemoRepository;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.util.HeadwayException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The publisher behind the Publisher license check, called directly: a script read, simulated,
 * and run with one Java process per entry.
 */
class ScriptPublisherTest {

  @TempDir
  File dir;

  @Test
  void runsEachEntryOfTheScript() throws Exception {
    SeaviewApplication pack = new NLanguagePack();
    RepositoryFactory repository = DemoRepository.create(pack, new File(dir, "repo"));
    File file = new File(dir, "script.xml");
    // The first entry names its project by a bare relative name, and the second names a file in
    // the temporary folder that is never created.
    Files.write(file.toPath(), ("<publish-script><publish project='none.hsp' depot='alpha' label='alpha-3'/>"
        + "<publish project='" + new File(dir, "gone.hsp") + "' depot='gamma' label='1'/></publish-script>").getBytes());
    PublishScript script = new PublishScript(pack, file);
    assertEquals("2 snapshot(s) to publish", script.getSummary());
    // The relative project name is resolved against the script's own folder, so none.hsp becomes
    // dir/none.hsp.
    assertEquals(new File(dir, "none.hsp"), ((PublishScript.Entry)script.getEntries().get(0)).project);

    // each entry says in the log how it went: simulated, then run
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush is on so that every line is in the buffer before the buffer is split into lines.
    System.setOut(new PrintStream(out, true));
    try {
      // The last argument chooses simulation for this run and a real run in the next one; each run
      // logs one line per entry, so together they give the four lines checked below.
      new ScriptPublisher(pack, null, repository, script, 64, 512, null, null, true).run();
      new ScriptPublisher(pack, null, repository, script, 64, 512, null, "-Dx=1", false).run();
    } finally {
      // Restoring in finally keeps a failing run from leaving System.out redirected for later
      // tests.
      System.setOut(old);
    }
    String[] lines = out.toString().split("\\R");
    assertEquals(4, lines.length, out.toString());
    assertTrue(lines[1].startsWith("Would publish "), lines[1]);
    assertTrue(lines[2].startsWith("Failed (1) to publish"), lines[2]);
    // Reloading rereads the repository from disk, so the count reflects what the runs left behind.
    repository.reload();
    assertEquals(2, repository.getDepot("alpha").getNumSnapshots());

    Files.write(file.toPath(), "<publish-script><publish depot='alpha'/></publish-script>".getBytes());
    // A publish element with no project attribute makes the parse throw.
    assertThrows(HeadwayException.class, () -> new PublishScript(pack, file));
  }
}
