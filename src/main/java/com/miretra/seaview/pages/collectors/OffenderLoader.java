package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.navigatable.OffenderItem;
import com.miretra.foundation.navigatable.OffenderMetric;
import com.miretra.seaview.SeaviewApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Reads the offenders stored with a snapshot (xs-offenders.hsx):
 * <pre>
 * &lt;xs-offenders&gt;
 *   &lt;offender key="..." name="..." type="..." value="12" size="40"&gt;
 *     &lt;metric name="fat" value="30" threshold="20"/&gt;
 *   &lt;/offender&gt;
 * &lt;/xs-offenders&gt;
 * </pre>
 */
public class OffenderLoader {

  /**
   * @param space the language pack of the snapshot
   * @param root the hierarchy the offenders belong to
   * @return the offenders by key (the name where there is no key)
   */
  public Map load(Element content, SeaviewApplication space, Element2 root) {
    Map offenders = new HashMap();
    for (Iterator it = content.getChildren("offender").iterator(); it.hasNext();) {
      Element e = (Element)it.next();
      String key = e.getAttributeValue("key", e.getAttributeValue("name"));
      OffenderItem offender = new OffenderItem(key, e.getAttributeValue("name"), e.getAttributeValue("type"),
          e.getAttributeValue("path"), e.getAttributeValue("signature"),
          Integer.parseInt(e.getAttributeValue("value", "0")), Integer.parseInt(e.getAttributeValue("size", "0")));
      for (Iterator m = e.getChildren("metric").iterator(); m.hasNext();) {
        Element me = (Element)m.next();
        OffenderMetric metric = new OffenderMetric(me.getAttributeValue("name"), me.getAttributeValue("value"),
            me.getAttributeValue("threshold"));
        offender.metrics.put(metric.name, metric);
      }
      offenders.put(key, offender);
    }
    return offenders;
  }
}
