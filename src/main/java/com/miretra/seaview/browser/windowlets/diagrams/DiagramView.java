package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.layering.runtime.LayeringRuntime;

/**
 * A view that shows one architecture diagram at a time.
 */
public interface DiagramView {

  /**
   * @return the diagram shown, or null
   */
  LayeringRuntime getRuntime();
}
