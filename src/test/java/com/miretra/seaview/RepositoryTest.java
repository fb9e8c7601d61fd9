/*
 * Builds the demo repository in a temporary folder and reads it back through a repository
 * location. The first test checks depots, snapshot order and sizes, stored components and model
 * loading. It then publishes one more snapshot and checks that creating a repository over an
 * existing one, or opening a folder that is not one, fails. The second test turns a snapshot into
 * a repository proxy, rebuilds the proxy from its label, and checks file proxies for an existing
 * and a missing project file.
 */
package com.miretra.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A local repository: publishing, reading back, deflated files, and the proxies of its projects. */
class RepositoryTest {

  @TempDir
  File dir;

  @Test
  void publishesAndReadsBackSnapshots() throws Exception {
    SeaviewApplication pack = new NLanguagePack();
    File root = new File(dir, "repo");
    DemoRepository.create(pack, root);

    Project repository = new RepositoryLocation(root.toURI().toURL()).open(pack);
    assertTrue(repository instanceof RepositoryFactory);
    assertEquals(2, repository.getDepotCount());
    // a relative file URL, from the working folder
    String relative = new File("").getAbsoluteFile().toPath().relativize(root.toPath()).toString();
    // The same repository opened again from a file URL that holds a path relative to the working
    // folder.
    assertEquals(2, new RepositoryLocation(new java.net.URL("file:" + relative)).open(pack).getDepotCount());
    Depot alpha = repository.getDepot("alpha");
    assertNull(repository.getDepot("gamma"));
    // The demo publishes alpha-1 with 3 classes and alpha-2 with 4, and the latest comes first:
    // alpha-2 sits at index 0, so the size there is 4, and alpha-1 sits at index 1.
    assertEquals("alpha-2", alpha.getLatestSnapshot().getLabel());
    assertEquals(1, alpha.indexOf(alpha.findSnapshotByLabel("alpha-1")));
    assertEquals(4, alpha.getSnapshotAt(0).getSize());
    assertSame(alpha.getSnapshotAt(1), alpha.findSnapshotByDate(alpha.getSnapshotAt(1).getTimestamp()));
    assertEquals(1, alpha.getNumberOfDiagrams());
    // Only alpha was given diagrams, so beta's are null.
    assertNull(repository.getDepot("beta").getDiagramsAsElement());

    // *.hsx files are stored deflated, and read inflated
    SnapshotComponent summary = alpha.getLatestSnapshot().getComponent("summary.hsx");
    File stored = new File(new File(new File(root, "alpha"), alpha.getLatestSnapshot().getLocation()), "summary.hsx");
    // ISO-8859-1 maps every byte to a character, so the stored bytes can be searched as text; the
    // plain tag must not appear in them.
    assertFalse(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("<summary"));
    // alpha-2's summary was made with 4 classes, so its size text is 4.
    assertEquals("4", summary.getContent().getChildText("size"));
    assertThrows(FileNotFoundException.class, () -> alpha.getLatestSnapshot().getComponent("none.hsx").load());
    // One node per class, p.C0 to p.C3, of alpha-2.
    assertEquals(4, alpha.getLatestSnapshot().getGraph(null).getNodes().size());
    // the model is read with the executable of the snapshot's project as its source, for the views
    assertTrue(alpha.getLatestSnapshot().new Loader().load().source instanceof com.miretra.runner.ModelRunner);
    assertFalse(new ModelSource(pack, alpha.getLatestSnapshot().new Loader().load()).isLiteView());
    // Setting lite view on alpha-1 must show in the source made from its next load.
    alpha.getSnapshotAt(1).setLiteView(true);
    assertTrue(new ModelSource(pack, alpha.getSnapshotAt(1).new Loader().load()).isLiteView());

    // a new snapshot goes first, under a folder of its own
    RepositoryFactory local = (RepositoryFactory)repository;
    HashMap components = new HashMap();
    components.put("summary.hsx", new Document(new Element("summary")));
    Snapshot third = local.publish("alpha", "alpha-3", new Date(), 9, components);
    assertEquals("alpha-3", local.getDepot("alpha").getLatestSnapshot().getLabel());
    assertNotEquals(third.getLocation(), local.getDepot("alpha").getSnapshotAt(1).getLocation());

    // Creating a repository again at the same root fails, and the bare temp folder cannot be
    // opened as a repository.
    assertThrows(IOException.class, () -> RepositoryFactory.create(pack, root, null));
    assertThrows(FileNotFoundException.class, () -> new RepositoryFactory(pack, dir));
  }

  @Test
  void proxiesFindTheirProjectsAgain() throws Exception {
    SeaviewApplication pack = new NLanguagePack();
    File root = new File(dir, "repo");
    Snapshot latest = DemoRepository.create(pack, root).getDepot("beta").getLatestSnapshot();
    latest.setLiteView(true);

    RepositoryProxy proxy = (RepositoryProxy)ProjectProxy.fromSource(latest);
    RepositoryProxy back = (RepositoryProxy)ProjectProxy.fromString(proxy.getLabel());
    assertEquals("beta", back.depotName);
    assertTrue(back.liteView);
    assertEquals(proxy.location, back.location);
    assertEquals("beta", back.location.open(pack).getDepot("beta").getName());

    File spec = new File(dir, "p.hsp");
    spec.createNewFile();
    assertTrue(ProjectProxy.fromString(spec.getPath()) instanceof FileProxy);
    assertNull(ProjectProxy.fromString(new File(dir, "missing.hsp").getPath()));
  }
}
