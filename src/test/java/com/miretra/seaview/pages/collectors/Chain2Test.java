/*
 * Runs the Chain2 collector against a demo repository and inspects the XML it writes under the
 * response root. page() fills a page context with the language pack, a request for name.xml with
 * optional project and snapshot parameters, and the repository, then collects. The tests check the
 * status marks of snapshots, the missing baseline of the oldest snapshot, and offenders cleared by
 * a newly published snapshot.
 */
package com.miretra.seaview.pages.collectors;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.seaview.DemoRepository;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pages' chain on the demo repository: the snapshot and baseline a page is about. */
class Chain2Test {

  @TempDir
  File dir;

  private final NLanguagePack pack = new NLanguagePack();
  private RepositoryFactory repository;

  @BeforeEach
  void demo() throws Exception {
    // The demo repository is rebuilt in a fresh temporary directory before each test, so a
    // snapshot published by one test is not seen by another.
    repository = DemoRepository.create(pack, dir);
  }

  private Element page(String name, String project, String snapshot) throws Exception {
    // A null argument leaves its key out of the map, so the collector sees the parameter as
    // absent.
    Map parameters = new HashMap();
    if (project != null)
      parameters.put("project", project);
    if (snapshot != null)
      parameters.put("snapshot", snapshot);
    PageContext con = new PageContext(new Element("response"), System.out);
    con.setApplication(pack);
    con.setRequest(new PageRequest(name + ".xml", parameters, null));
    con.setProject(repository);
    new Chain2().collect(con);
    return con.getRoot();
  }

  @Test
  void theSummaryMarksTheCurrentSnapshotAndTheBaseline() throws Exception {
    // the second depot, listed after the first one's snapshots
    Element beta = (Element)page("summary", "beta", null).getChildren("project").get(1);
    String xml = new XMLOutputter().outputString(beta);
    assertEquals("current", ((Element)beta.getChildren("snapshot").get(0)).getChildText("status"), xml);
    assertEquals("baseline", ((Element)beta.getChildren("snapshot").get(1)).getChildText("status"), xml);
  }

  @Test
  void theOldestSnapshotHasNoBaseline() throws Exception {
    Element root = page("archb", "alpha", "alpha-1");
    assertEquals("alpha-1", root.getAttributeValue("snapshot"));
    assertNull(root.getAttributeValue("baseline"));
  }

  @Test
  void aClearedOffendersFatIsTheBaselines() throws Exception {
    Element offenders = new Element("xs-offenders").addContent(new Element("offender").setAttribute("key", "p.C9")
        .setAttribute("name", "p.C9").setAttribute("type", "class").setAttribute("value", "1"));
    Map components = new HashMap();
    components.put("xs-offenders.hsx", new Document(offenders));
    // The published alpha-3 holds only offender p.C9. The baseline's p.C0 then appears as the
    // second offender, with no current value and its baseline value kept.
    repository.publish("alpha", "alpha-3", new Date(), 4, components);
    Element cleared = (Element)page("fdiffs", "alpha", null).getChild("offenders").getChildren("offender").get(1);
    assertEquals("p.C0", cleared.getAttributeValue("name"));
    assertNull(cleared.getChild("metric").getAttributeValue("value"));
    assertEquals("22.0", cleared.getChild("metric").getAttributeValue("baseline-value"));
  }
}
