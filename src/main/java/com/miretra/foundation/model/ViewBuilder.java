package com.miretra.foundation.model;

import com.miretra.foundation.xb.XbModel;
import com.miretra.util.job.Job;

/**
 * Builds a view of a loaded model: a {@link ModelComponent} hierarchy, with the separator its
 * qualified names use and the measure that reads its dependencies.
 */
public abstract class ViewBuilder {

  /**
   * The settings of the last build.
   */
  protected ViewSettings settings;

  public abstract String getLabel();

  public abstract String getDescription();

  public abstract Measure getAttributes();

  public char getSeparatorChar() {
    return '.';
  }

  public ViewSettings getSettings() {
    return settings;
  }

  /**
   * Sets the settings of the next build; null forgets those of the last.
   */
  public void setSettings(ViewSettings settings) {
    this.settings = settings;
  }

  /**
   * The structural actions this view runs on each hierarchy it builds, after the restructuring
   * set; null for none.
   */
  public java.util.List getOptions() {
    return null;
  }

  /**
   * Finishes a hierarchy once every action has been applied to it; nothing to do unless a subclass
   * says so.
   */
  public void postProcess(ModelComponent component) {
  }

  public ModelComponent createComponent(XbModel model, Job job, ViewSettings settings) throws Exception {
    return buildModel(model, job, settings);
  }

  protected abstract ModelComponent buildModel(XbModel context, Job job, ViewSettings settings) throws Exception;

  @Override
  public String toString() {
    return getLabel();
  }
}
