/*
 * Application and owner are fixed at construction, while the recent list, frame, options and
 * metrics configuration are filled in later through setters. Panels read these on construction:
 * RepositorySelectorPanel sizes its combo from the recent list, and NewRepositoryPanel reads the
 * metrics configuration when its context is non-null. Those values must be set first.
 */
package com.miretra.seaview.repository;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.metrics.config.MetricsConfig;
import com.miretra.util.options.Options;
import com.miretra.util.recent.RecentList;
import com.miretra.widgets.icons.Palette;

import javax.swing.JFrame;

/**
 * Holds the state shared by the repository panels: the application, the
 * recent repositories, the frame, the options and the metrics configuration.
 */

public class RepositoryContext {

  public final SeaviewApplication application;

  public final Palette owner;

  /**
   * Created on the first getRepositoryProvider call and reused afterwards, so the project and
   * snapshot tables share one instance.
   */
  private ChooserCellRenderer repositoryProvider;

  private RecentList recentRepositories;

  private JFrame frame;

  private Options options;

  private MetricsConfig metricsConfig;

  public RepositoryContext(SeaviewApplication application, Palette owner) {
    this.application = application;
    this.owner = owner;
  }

  public ChooserCellRenderer getRepositoryProvider() {

    if (this.repositoryProvider == null) {

      this.repositoryProvider = new ChooserCellRenderer(this);

    }

    return this.repositoryProvider;

  }

  public RecentList getRecentRepositories() {
    return recentRepositories;
  }

  public void setRecentRepositories(RecentList recentRepositories) {
    this.recentRepositories = recentRepositories;
  }

  /**
   * True once any non-null list has been set; it says nothing about whether the list has entries.
   */
  public boolean hasRecentRepositories() {
    return recentRepositories != null;
  }

  public JFrame getFrame() {
    return frame;
  }

  public void setFrame(JFrame frame) {
    this.frame = frame;
  }

  public Options getOptions() {
    return options;
  }

  public void setOptions(Options options) {
    // A null value is still stored, with only a log line as notice.
    if (options == null) HeadwayLogger.info("Warning: options are null");
    this.options = options;
  }

  public MetricsConfig getMetricsConfig() {
    return metricsConfig;
  }

  public void setMetricsConfig(MetricsConfig metricsConfig) {
    this.metricsConfig = metricsConfig;
  }

}
