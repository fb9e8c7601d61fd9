package com.miretra.seaview.browser.windowlets.analysis;

import com.miretra.seaview.metrics.analysis.Metric;
import com.miretra.seaview.metrics.analysis.ResetEvent;
import com.miretra.seaview.metrics.analysis.Scope;

import java.awt.Component;

/**
 * A view of the offenders analysis that shows metrics and their scopes.
 */
public interface AnalysisView {

  Component getComponent();

  /**
   * Clears the view.
   */
  void clear();

  void onReset(ResetEvent event);

  void showMetric(Metric metric);

  /**
   * Callers may pass a null scope; OffendersTablePanel then lists all of the metric's offenders.
   */
  void showScope(Metric metric, Scope scope);

}
