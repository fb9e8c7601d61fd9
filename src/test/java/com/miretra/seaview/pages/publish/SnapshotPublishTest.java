/*
 * Publishes snapshot beta-1 of the demo repository into depot alpha through PublishData, then
 * opens the repository folder afresh to check that the new snapshot is listed first and has as
 * many graph nodes as its source. A second PublishData targets beta with the snapshot off and the
 * architecture on: it returns null, beta keeps its two snapshots, and its diagrams element becomes
 * grid-set. One PageContext, holding the application, the repository, the source snapshot and its
 * layering, is handed to both PublishData objects.
 */
package com.miretra.seaview.pages.publish;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.DemoRepository;
import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.pages.PageContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Publishing an open snapshot into a repository folder, as Project > Publish does: in full (a new
 * snapshot, listed when one connects again) and in part (the architecture alone).
 */
class SnapshotPublishTest {

  @TempDir
  File dir;

  /** The command-line pack with the flavors installed in a folder. */
  static class Pack extends NLanguagePack {
    Pack(File flavors) throws Exception {
      // The flavors and the license settings are both taken from the same folder.
      setFlavorsDirAndLoad(flavors, new FolderLicenseSettings(flavors));
    }
  }

  @Test
  void publishesInFullAndInPart() throws Exception {
    // the demo models name the flavor "demo": the stand-in flavor installed under that name
    File flavor = new File(dir, "flavors/demo");
    flavor.mkdirs();
    // The copied metadata is renamed from javasrc to demo so that the demo models' flavor is found
    // when Pack loads the flavors folder.
    Files.writeString(new File(flavor, "metadata.xml").toPath(), Files.readString(new File("stubs/flavors/javasrc/metadata.xml").toPath())
        .replace("<flavor name=\"javasrc\"", "<flavor name=\"demo\""));
    Pack pack = new Pack(new File(dir, "flavors"));
    File root = new File(dir, "repo");
    RepositoryFactory repository = DemoRepository.create(pack, root);
    Snapshot source = repository.getDepot("beta").findSnapshotByLabel("beta-1");
    PageContext session = new PageContext(new Element("publish"), System.out);
    session.setApplication(pack);
    session.setProject(repository);
    session.setSnapshot(source);
    // The source snapshot's layering is stored under ARCHITECTURE, which is what the partial
    // publish below sends.
    session.put(PageContext.ARCHITECTURE, source.getSettings().getLayering());

    PublishData full = new PublishData(session, "alpha");
    full.setLabel("alpha-3");
    full.setDate(new Date(1800000000000L));
    assertEquals("alpha-3", full.publish().getLabel());
    // A new RepositoryLocation reads the folder again, as a fresh connection would, instead of
    // reusing the factory's loaded state.
    Depot alpha = new RepositoryLocation(root.toURI().toURL()).open(pack).getDepot("alpha");
    assertEquals(3, alpha.getNumSnapshots());
    // The published snapshot sits at index 0, ahead of the two that alpha already held.
    Snapshot published = alpha.getSnapshotAt(0);
    assertEquals("alpha-3", published.getLabel());
    // Comparing the node counts of both loaded graphs checks that the content was copied and not
    // just the label.
    assertEquals(source.new Loader().load().graph.getNodes().size(), published.new Loader().load().graph.getNodes().size());

    PublishData part = new PublishData(session, "beta");
    part.setPublishSnapshot(false);
    part.setPublishArchitecture(true);
    // With the snapshot turned off, no snapshot is created, so publish returns null.
    assertNull(part.publish());
    Project reopened = new RepositoryLocation(root.toURI().toURL()).open(pack);
    assertEquals(2, reopened.getDepot("beta").getNumSnapshots());
    // Beta's snapshot count is unchanged and only its diagrams are replaced.
    assertEquals("grid-set", reopened.getDepot("beta").getDiagramsAsElement().getName());
  }
}
