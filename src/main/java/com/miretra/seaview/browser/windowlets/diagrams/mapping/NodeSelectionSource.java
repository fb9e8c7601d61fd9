package com.miretra.seaview.browser.windowlets.diagrams.mapping;

import com.miretra.foundation.model.Element2;

import java.awt.Component;

/**
 * Where the item to map is chosen: the component showing it and the item selected there.
 */
public interface NodeSelectionSource {

  Component getComponent();

  /** @return the selected item, or null */
  Element2 getSelectedNode();
}
