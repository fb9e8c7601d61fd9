/*
 * Compares the "xs-offenders.hsx" offender lists of the current snapshot and an optional baseline,
 * matching offenders by their map key. It writes a "snapshots" element telling which files were
 * found, then one element per offender with its XS value, baseline XS, change status and metrics.
 * Last comes an "xs-summary" with per-type counts. Statistics are tallied into a per-call map as
 * each offender is classified, and the summary is written only if something was tallied.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.navigatable.OffenderMetric;
import com.miretra.foundation.navigatable.OffenderItem;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.SnapshotComponent;
import com.miretra.util.xml.XmlUtil;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Writes an XML comparison of XS features, as found in the two
 * specified snapshots.
 */
public class XsComparator {

  final Snapshot current;
  final Snapshot baseline;

  public XsComparator(Snapshot current, Snapshot baseline) {
    this.current = current;
    this.baseline = baseline;
  }

  /**
   * @param into the parent element to append the comparison details to.
   * @param offenderType str identifying the type of offender
   */
  public void writeComparison(Element into, String offenderType) throws Exception {

    // Built only for its root, which serves as the load target for both snapshots' offenders.
    ModelComponent m = new ModelComponent(null, null);

    // ******* parse the offenders for the current snapshot
    Map currentOffenders = null;
    Element wrapper = XmlUtil.addChild(into, "snapshots");
    Element ss_e = XmlUtil.addChild(wrapper, "snapshot");
    ss_e.setAttribute("name", current.getLabel());
    ss_e.setAttribute("role", "current");
    // Only FileNotFoundException is caught: a missing file leaves the map null and marks the
    // status, while other exceptions leave writeComparison.
    try {
      SnapshotComponent f = current.getComponent("xs-offenders.hsx");
      currentOffenders = new OffenderLoader().load(f.getContent(), current.getModelSpace(), m.root);
      ss_e.setAttribute("status", "offenders-file-found");
    } catch (FileNotFoundException fnfe) {
      // quietly swallow
      ss_e.setAttribute("status", "no-offenders-file-found");
    }

    // ******* parse the offenders for the baseline snapshot
    Map baseOffenders = null;
    // With no baseline, baseOffenders stays null and every current offender is classed as
    // introduced.
    if (baseline != null) {
      Element ss_e2 = XmlUtil.addChild(wrapper, "snapshot");
      ss_e2.setAttribute("name", baseline.getLabel());
      ss_e2.setAttribute("role", "baseline");
      try {
        SnapshotComponent f2 = baseline.getComponent("xs-offenders.hsx");
        baseOffenders = new OffenderLoader().load(f2.getContent(), baseline.getModelSpace(), m.root);
        ss_e2.setAttribute("status", "offenders-file-found");
      } catch (FileNotFoundException fnfe) {
        // quietly swallow
        ss_e2.setAttribute("status", "no-offenders-file-found");
      }
    }

    // ******* process all current offenders
    Map typeStatistics = new HashMap();
    Element offendersElement = null;
    // If the current file was missing, no offender element is written. The baseline pass below
    // also requires currentOffenders, so nothing is tallied and no summary appears.
    if (currentOffenders != null) {
      // The element name is the offender type plus "s", so "package" gives "packages".
      offendersElement = XmlUtil.addChild(into, offenderType + "s");
      offendersElement.setAttribute("count", "" + currentOffenders.size());
      for (Iterator iter = currentOffenders.keySet().iterator(); iter.hasNext();) {
        Object key = iter.next();
        OffenderItem offender = (OffenderItem)currentOffenders.get(key);
        Element oel = XmlUtil.addChild(offendersElement, offenderType);
        oel.setAttribute("xs", "" + offender.value);

        OffenderItem baseOffender = baseOffenders != null ? (OffenderItem)baseOffenders.get(key) : null;

        // check if the offender only exists in the current set
        if (baseOffender != null) {
          oel.setAttribute("baseline-xs", "" + baseOffender.value);

          // Equality is tested first. A current 0 against a positive baseline counts as cleared
          // before the size tests, so 0 vs 5 is cleared, 3 vs 5 decreased and 7 vs 5 increased.
          if (offender.value == baseOffender.value) {
            oel.setAttribute("status", "XS unchanged");
            tally(typeStatistics, offender.type, TypeStats.UNCHANGED);
          } else if (offender.value == 0 && baseOffender.value > 0) {
            oel.setAttribute("status", "XS cleared");
            tally(typeStatistics, offender.type, TypeStats.CLEARED);
          } else if (offender.value > baseOffender.value) {
            oel.setAttribute("status", "XS increased");
            tally(typeStatistics, offender.type, TypeStats.INCREASED);
          } else if (offender.value < baseOffender.value) {
            oel.setAttribute("status", "XS decreased");
            tally(typeStatistics, offender.type, TypeStats.DECREASED);
          }

        } else {
          // An offender with no baseline entry under the same key, or with no baseline at all, is
          // introduced.
          oel.setAttribute("status", "XS introduced");
          tally(typeStatistics, offender.type, TypeStats.INTRODUCED);
        }

        oel.setAttribute("type", offender.type);
        oel.setAttribute("name", offender.name);
        oel.setAttribute("size", "" + offender.size);
        // Null metric entries are skipped. baseline-value is added only when the baseline offender
        // has a metric under the same key.
        for (Iterator iter2 = offender.metrics.keySet().iterator(); iter2.hasNext();) {
          Object key2 = iter2.next();
          OffenderMetric metric = (OffenderMetric)offender.metrics.get(key2);
          if (metric != null) {
            Element me = XmlUtil.addChild(oel, "metric");
            me.setAttribute("name", metric.name);
            me.setAttribute("value", "" + metric.value);
            me.setAttribute("threshold", "" + metric.secondary);
            OffenderMetric baseMetric = baseOffender != null ? (OffenderMetric)baseOffender.metrics.get(key2) : null;
            if (baseMetric != null)
              me.setAttribute("baseline-value", "" + baseMetric.value);
          }
        }
      }
    }

    // if there ARE baseline offenders, then check they are all accounted for. (Probably cleared)
    if (baseOffenders != null && currentOffenders != null) {
      // Offenders found only in the baseline are written as cleared with xs 0, and their metrics
      // carry only baseline-value.
      for (Iterator iter = baseOffenders.keySet().iterator(); iter.hasNext();) {
        Object key = iter.next();
        if (!currentOffenders.containsKey(key)) {
          // yes this offender existed in the baseline but doesnt anymore
          OffenderItem offender = (OffenderItem)baseOffenders.get(key);
          // offendersElement is set here, because this block runs only when currentOffenders is
          // non-null.
          Element oel = XmlUtil.addChild(offendersElement, offenderType);
          oel.setAttribute("xs", "0");
          oel.setAttribute("baseline-xs", "" + offender.value);
          oel.setAttribute("status", "XS cleared");
          tally(typeStatistics, offender.type, TypeStats.CLEARED);
          oel.setAttribute("type", offender.type);
          oel.setAttribute("name", offender.name);
          oel.setAttribute("size", "" + offender.size);
          for (Iterator iter2 = offender.metrics.keySet().iterator(); iter2.hasNext();) {
            Object key2 = iter2.next();
            OffenderMetric metric = (OffenderMetric)offender.metrics.get(key2);
            if (metric != null) {
              Element me = XmlUtil.addChild(oel, "metric");
              me.setAttribute("name", metric.name);
              me.setAttribute("baseline-value", "" + metric.value);
              me.setAttribute("threshold", "" + metric.secondary);
            }
          }

        }

      }
    }

    // if there were any XS in either baseline or current version, then write a summary
    if (typeStatistics.size() > 0) {

      // a summary of the offenders
      Element p = XmlUtil.addChild(into, "xs-summary");
      // One type element per offender type seen in either pass. total always equals the sum of the
      // five counts, since tally increments both together.
      for (Iterator i = typeStatistics.keySet().iterator(); i.hasNext();) {
        String type = (String)i.next();
        Element e2 = XmlUtil.addChild(p, "type");
        e2.setAttribute("name", type);
        TypeStats typeStat = (TypeStats)typeStatistics.get(type);
        if (typeStat != null) {
          e2.setAttribute("total", "" + typeStat.total);
          e2.setAttribute("cleared", "" + typeStat.counts[TypeStats.CLEARED]);
          e2.setAttribute("unchanged", "" + typeStat.counts[TypeStats.UNCHANGED]);
          e2.setAttribute("increased", "" + typeStat.counts[TypeStats.INCREASED]);
          e2.setAttribute("decreased", "" + typeStat.counts[TypeStats.DECREASED]);
          e2.setAttribute("introduced", "" + typeStat.counts[TypeStats.INTRODUCED]);
        }
      }
    }

  }

  /**
   * Creates the entry for a type on first use. dk indexes counts, so it must be one of the five
   * TypeStats constants, 0 to 4.
   */
  private void tally(Map stats, String type, int dk) {
    TypeStats statsForType = (TypeStats)stats.get(type);
    if (statsForType == null) {
      statsForType = new TypeStats(type);
      stats.put(type, statsForType);
    }
    statsForType.total++;
    statsForType.counts[dk]++;
  }

  /**
   * The constructor keeps nothing of the type; the map key in typeStatistics carries it.
   */
  private class TypeStats {
    int total = 0;
    public static final int CLEARED = 0;
    public static final int UNCHANGED = 1;
    public static final int INCREASED = 2;
    public static final int DECREASED = 3;
    public static final int INTRODUCED = 4;
    /**
     * Indexed by the CLEARED to INTRODUCED constants, one slot each.
     */
    int counts[] = new int[] { 0, 0, 0, 0, 0 };

    public TypeStats(String type) {
    }
  }
}
