package com.miretra.seaview;

import com.miretra.assemblies.seaview.cli.NLanguagePack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Makes a repository for the tests and the README runs: depots "alpha" (with a diagram) and
 * "beta", two snapshots each, published from small models of classes a, b, c ... with
 * violations (of alpha's diagram), offenders, a summary and a diagram image. Run as a program it
 * makes one in the folder given.
 */
public class DemoRepository {

  public static RepositoryFactory create(SeaviewApplication pack, File dir) throws Exception {
    RepositoryFactory repository = RepositoryFactory.create(pack, dir, null);
    String[] depots = {"alpha", "beta"};
    for (int d = 0; d < depots.length; d++)
      for (int s = 1; s <= 2; s++)
        repository.publish(depots[d], depots[d] + "-" + s, new Date(1700000000000L + 86400000L * (10 * d + s)), 2 + s,
            components(pack, depots[d] + "-" + s, 2 + s, s, d == 0));
    repository.setDiagrams(repository.getDepot("alpha"),
        new Element("grid-set").addContent(new Element("grid").setAttribute("name", "layers")));
    return repository;
  }

  /**
   * The model: classes p.C0 ... in a chain of dependencies, the last one back to the first; and
   * the settings of a project of the language pack.
   */
  private static Map components(SeaviewApplication pack, String label, int classes, int violations, boolean diagrams) throws Exception {
    Element block = new Element("block").setAttribute("flavor", "demo");
    for (int i = 0; i < classes; i++)
      block.addContent(new Element("element").setAttribute("id", "" + i).setAttribute("key", "p.C" + i)
          .setAttribute("name", "C" + i).setAttribute("type", "class"));
    for (int i = 0; i < classes; i++)
      block.addContent(new Element("link").setAttribute("from", "" + i).setAttribute("to", "" + (i + 1) % classes)
          .setAttribute("flags", "0").setAttribute("weight", "1"));
    Element diagram = new Element("diagram").setAttribute("name", "layers");
    for (int i = 0; i < violations; i++)
      diagram.addContent(new Element("violated-rule").setAttribute("source_disp", "p.C" + i)
          .setAttribute("target_disp", "p.C" + (i + 1)).setAttribute("num-violations-weighted", "1"));
    Element offenders = new Element("xs-offenders").addContent(new Element("offender").setAttribute("key", "p.C0")
        .setAttribute("name", "p.C0").setAttribute("type", "class").setAttribute("value", "" + violations)
        .addContent(new Element("metric").setAttribute("name", "fat").setAttribute("value", "" + (20 + violations))
            .setAttribute("threshold", "20")));
    Element summary = new Element("summary");
    summary.addContent(new Element("size").setText("" + classes));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);

    Map components = new HashMap();
    components.put(Snapshot.MODEL_FILE, new Document(block));
    Element project = new Element("snapshot")
        .addContent(new Element("property").setAttribute("name", "datafile").setAttribute("value", "demo.xml"));
    Element settings = pack.getProjectFactory().openXml(project).getSettings().toSnapshotElement(label, new Date(), null, true);
    // the diagrams of the project the snapshot was made from, which the program opens with it
    if (diagrams)
      settings.addContent(new Element("grid-set").addContent(new Element("grid").setAttribute("name", "layers")));
    components.put(Snapshot.SETTINGS_FILE, new Document(settings));
    components.put(Snapshot.LITE_MODEL_FILE, new Document((Element)block.clone()));
    if (diagrams)
      components.put("violations.xml", new Document(new Element("violations").setAttribute("num-diagrams", "1").addContent(diagram)));
    components.put("xs-offenders.hsx", new Document(offenders));
    components.put(Snapshot.SUMMARY_FILE, new Document(summary));
    components.put("Diagram0.png", png.toByteArray());
    return components;
  }

  public static void main(String[] args) throws Exception {
    create(new NLanguagePack(), new File(args[0]));
    System.out.println("Made the repository " + new File(args[0]).getAbsolutePath());
  }
}
