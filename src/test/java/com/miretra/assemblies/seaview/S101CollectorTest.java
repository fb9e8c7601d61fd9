/*
 * Builds a demo repository, then runs S101Collector with command-line style options that name the
 * repository and the depot. It checks the elements of the collected data and the diagram list the
 * collector keeps.
 */
package com.miretra.assemblies.seaview;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.DemoRepository;

import java.io.File;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Collecting the latest snapshot of a depot into one "data" element, with its diagram images. */
class S101CollectorTest {

  @TempDir
  File dir;

  @Test
  void collectsTheLatestSnapshotOfADepot() throws Exception {
    File root = new File(dir, "repo");
    DemoRepository.create(new NLanguagePack(), root);
    S101Collector collector = new S101Collector(new NLanguagePack(),
        new String[] {"-repository=" + root.getPath(), "-depot=alpha"});
    Element data = collector.collectData();
    // The demo depot's latest snapshot is expected to yield one diagram with two violated rules,
    // an offender valued 2 and a size of 4.
    assertEquals("1", data.getChild("violations").getAttributeValue("num-diagrams"));
    assertEquals(2, data.getChild("violations").getChild("diagram").getChildren("violated-rule").size());
    assertEquals("2", data.getChild("xs-offenders").getChild("offender").getAttributeValue("value"));
    assertEquals("4", data.getChild("summary").getChildText("size"));
    assertEquals(1, collector.getDiagrams().size());
    assertNotNull(data.getChild("actions"));

    // The temporary folder itself holds no repository, so construction is expected to fail.
    assertThrows(RuntimeException.class, () -> new S101Collector(new NLanguagePack(),
        new String[] {"-repository=" + dir.getPath(), "-depot=alpha"}));
  }
}
