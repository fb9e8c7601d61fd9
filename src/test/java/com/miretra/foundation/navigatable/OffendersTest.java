/*
 * Looks up two metrics in the metrics registry by key and checks their values on the shop model.
 * It then builds offender items for three classes, sorts them worst first and checks the fields of
 * the result. The comparator negates compareOffender to get descending order.
 */
package com.miretra.foundation.navigatable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.miretra.flavor.metrics.Metrics;
import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.runner.ShopModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class OffendersTest {

  @Test
  void metricsNameTheOffenders() throws Exception {
    ModelComponent model = ShopModels.composition("v1.xml");
    Metric fat = (Metric) Metrics.getInstance().getProperty("Fat");
    Metric tangled = (Metric) Metrics.getInstance().getProperty("Gnlc");
    assertEquals("Tangled", tangled.getTitle());

    Element2 shop = model.findElement("package:shop");
    assertEquals(1, tangled.valueOf(shop).intValue());
    assertEquals(0, tangled.valueOf(model.findElement("package:shop.core")).intValue());

    List offenders = new ArrayList();
    for (String key : new String[] { "shop.core.Cart", "shop.core.Item", "shop.util.Money" }) {
      Element2 e = model.findElement(key);
      // Each item takes the Fat value as an int and the element's weight, and leaves the other
      // three constructor arguments null.
      OffenderItem item = new OffenderItem(e, e.getFullName(false), null, null, null, fat.valueOf(e).intValue(), e.getWeight());
      // Only Fat goes into the metrics map, so asking for Tangled later gives null.
      item.metrics.put("Fat", new OffenderMetric("Fat", fat.valueOf(e).toString(), null));
      offenders.add(item);
    }
    Collections.sort(offenders, (x, y) -> -((OffenderItem) x).compareOffender(y));
    OffenderItem worst = (OffenderItem) offenders.get(0);
    assertEquals("shop.core.Cart", worst.getName());
    // Cart's Fat value is 2 and puts it first, with Money ranked next.
    assertEquals(2.0, worst.getFat());
    assertEquals("unknown", worst.getType());
    assertEquals("shop.util.Money", ((OffenderItem) offenders.get(1)).getName());
    assertNull(worst.getNumber("Tangled"));
    assertNotEquals(worst, offenders.get(1));
  }
}
