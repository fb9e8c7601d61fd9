package com.miretra.seaview.pages.collectors;

import com.miretra.assemblies.seaview.any.AnyStatsCollector;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.Selector;
import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;

import org.jdom.Element;

/**
 * The collector a page request gets by default. Every page lists the repository's depots with
 * their snapshots and summaries; the page named by the request then adds its own part for the
 * chosen depot ("project" parameter), snapshot and baseline ("snapshot" and "baseline" labels;
 * by default the latest and the one before it).
 */
public class Chain2 extends PageCollector {

  public Chain2() {
    add(new DepotCollector().add(new SnapshotCollector(false, true)));
  }

  @Override
  public void collect(PageContext con) throws Exception {
    PageRequest request = con.getRequest(true);
    String page = request.getPageName();
    Element root = con.getRoot();
    root.setAttribute("page", page);

    Project project = con.getProject(true);
    String name = request.getString("project");
    Depot depot = name != null ? project.getDepot(name) : project.getDepotCount() > 0 ? project.getDepot(0) : null;
    Snapshot snapshot = depot != null ? find(depot, request.getString("snapshot"), 0) : null;
    con.setSnapshot(snapshot);
    con.setBaseline(depot != null ? find(depot, request.getString("baseline"), depot.indexOf(snapshot) + 1) : null);
    collectChildren(con, root);
    if (depot == null || depot.getNumSnapshots() == 0)
      return;
    con.setDepot(depot);
    root.setAttribute("project", depot.getName());
    root.setAttribute("snapshot", con.getSnapshot(true).getLabel());
    if (con.getBaseline(false) != null)
      root.setAttribute("baseline", con.getBaseline(false).getLabel());

    if (page.startsWith("arch")) {
      Element diagrams = depot.getDiagramsAsElement();
      if (diagrams != null)
        root.addContent(diagrams.detach());
      addComponent(con.getSnapshot(true), root, "violations.xml", false);
      // the got better and got worse pages compare with the baseline's violations
      if ((page.equals("archb") || page.equals("archw")) && con.getBaseline(false) != null)
        addComponent(con.getBaseline(false), addElement(root, "baseline"), "violations.xml", false);
    } else if (page.equals("matrix")) {
      con.put("lite-graph", con.getGraph(true));
      new MatrixCollector().collect(con);
    } else if (page.endsWith("diffs")) {
      if (con.getBaseline(false) != null)
        new XsComparator(con.getSnapshot(true), con.getBaseline(false)).writeComparison(root, "offender");
    } else if (page.equals("actions")) {
      new RestructuringCollector().collect(con);
    } else if (page.equals("stats")) {
      new AnyStatsCollector().collect(con);
    } else if (page.equals("changes")) {
      collectChanges(con, request.getString("dicer"));
    } else {
      // the offenders pages list the snapshot's offenders, compared with the baseline's
      if (page.startsWith("kaloi"))
        new XsComparator(con.getSnapshot(true), con.getBaseline(false)).writeComparison(root, "offender");
      addComponent(con.getSnapshot(true), root, page + ".hsx", true);
    }
  }

  /**
   * The design changes page: the lite model of the snapshot cut by the dicer of that type name
   * (by default the language pack's first) into a view, and the modules of that view that a
   * restructuring changed.
   */
  private static void collectChanges(PageContext con, String dicerName) throws Exception {
    Snapshot snapshot = con.getSnapshot(true);
    snapshot.setLiteView(true);
    con.put("lite-base", snapshot.new Loader().load());
    Dicer[] dicers = con.getApplication(true).getDicers();
    for (int i = 0; i < dicers.length && con.getDicer(false) == null; i++)
      if (dicerName == null || dicers[i].getTypeName().equals(dicerName))
        con.setDicer(dicers[i]);
    con.put(PageContext.SELECTOR, (Selector)e -> true);
    new LiteViewCollector().add(new DesignChangesCollector()).collect(con);
  }

  private static Snapshot find(Depot depot, String label, int index) {
    if (label != null)
      return depot.findSnapshotByLabel(label);
    return index < depot.getNumSnapshots() ? depot.getSnapshotAt(index) : null;
  }

  /**
   * Adds the root element of a component of a snapshot, if it has that component.
   */
  private static void addComponent(Snapshot snapshot, Element root, String name, boolean deflated) {
    try {
      root.addContent(snapshot.getComponent(name).getDocument(deflated).getRootElement().detach());
    } catch (Exception e) {
      // the snapshot has no such component
    }
  }
}
