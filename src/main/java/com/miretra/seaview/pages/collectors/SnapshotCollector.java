/*
 * Lists the snapshots of the context's depot. For each accepted snapshot that matches the optional
 * filter, it appends the snapshot element with date, time, index, age in days and a current or
 * baseline status, plus the settings and summary components if requested. Each snapshot is put in
 * the context while its children run, and the original current snapshot is restored at the end.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Depot;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.pages.PageContext;

import java.text.DateFormat;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Collects the snapshots of the current depot.
 */
public class SnapshotCollector extends PageCollector {

  /**
   * Both formats use the SHORT style of the default locale and are static instances shared by all
   * collectors.
   */
  public static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
  public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

  private final Snapshot filterSnapshot;
  private final boolean includeSummary;
  private final boolean includeSettings;

  public SnapshotCollector(boolean includeSettings, boolean includeSummary) {
    this(includeSettings, includeSummary, null);
  }

  /**
   * A null selectedShot means every accepted snapshot is written; otherwise only the identical
   * instance is written.
   */
  public SnapshotCollector(boolean includeSettings, boolean includeSummary, Snapshot selectedShot) {
    this.includeSummary = includeSummary;
    this.includeSettings = includeSettings;
    this.filterSnapshot = selectedShot;
  }

  /** @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext) */
  @Override
  public void collect(PageContext con) throws Exception {

    Depot depot = con.getDepot(true);
    Snapshot current = con.getSnapshot(false);
    Snapshot baseline = con.getBaseline(false);

    for (int i = 0; i < depot.getNumSnapshots(); i++) {
      Snapshot d = depot.getSnapshotAt(i);
      // accept receives the 1-based position, so the first snapshot is passed as 1.
      if (accept(d, i + 1) && (filterSnapshot == null || filterSnapshot == d)) {
        Element e = d.asElement();
        addValue(e, "date", DATE_FORMAT.format(d.getTimestamp()));
        addValue(e, "time", TIME_FORMAT.format(d.getTimestamp()));
        // index is the depot's own indexOf value, not the 1-based position given to accept.
        addValue(e, "index", d.getDepot().indexOf(d));
        // Whole days by integer division of the millisecond gap by 86,400,000. For example, a
        // snapshot 36 hours old gives 1.
        addValue(e, "days-old", (System.currentTimeMillis() - d.getTimestamp().getTime()) / (1000 * 60 * 60 * 24));

        // Compared by identity. A snapshot that is both current and baseline is marked current,
        // and any other snapshot gets no status.
        if (d == current)
          addValue(e, "status", "current");
        else
          if (d == baseline)
            addValue(e, "status", "baseline");

        con.getRoot().getChildren().add(e);
        con.put(d);

        if (includeSettings)
          addComponent(e, d, "settings.hsx");

        if (includeSummary)
          addComponent(e, d, "summary.hsx");

        collectChildren(con, e);
      }
    }
    // the page's own snapshot is current again, for the next depot's list and for the page
    con.setSnapshot(current);
  }

  /**
   * Any failure is logged and the component is skipped, leaving the snapshot element without it.
   */
  private void addComponent(Element root, Snapshot ss, String name) {
    try {
      Document doc = ss.getComponent(name).getDocument();
      // The root element is detached from its loaded document so it can be added under the
      // snapshot element.
      root.getChildren().add(doc.getRootElement().detach());
    } catch (Exception e) {
      HeadwayLogger.severe("Could not load baseline. Is it on disk? [" + e.getMessage() + "]");
    }
  }
}
