package com.miretra.seaview.browser.windowlets.diagrams.patterns;

import com.miretra.foundation.model.Element2;

import java.awt.Component;

/**
 * A component that shows model items, and the item it shows now.
 */
public interface ComponentSupplier {

  Component getComponent();

  /** @return the item shown, or null */
  Element2 getModel();
}
