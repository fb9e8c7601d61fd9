package com.miretra.foundation.model.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.runner.ShopModels;
import com.miretra.util.xml.XmlWriter;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ModelCompareTest {

  @Test
  void comparesTwoVersionsOfOneModel() throws Exception {
    ModelComponent v1 = ShopModels.composition("v1.xml"), v2 = ShopModels.composition("v2.xml");
    ComparisonWriter c = new ComparisonWriter(v1, v2);
    assertEquals(1, c.getAddedItems().size());
    assertEquals(0, c.getRemovedItems().size());
    assertEquals(4, c.getAddedDependencies().size());
    assertEquals(1, c.getRemovedDependencies().size());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XmlWriter w = new XmlWriter(out);
    c.write(w);
    String xml = out.toString("UTF-8");
    assertTrue(xml.contains("<item change=\"added\" name=\"shop.ui.Checkout\"/>"), xml);
    assertTrue(xml.contains("<dependency change=\"removed\" from=\"shop.util.Money\" to=\"shop.core.Cart\"/>"), xml);
    assertEquals(false, new ComparisonWriter(v1, ShopModels.composition("v1.xml")).hasChanges());
  }
}
