package com.miretra.foundation.model.filter;

import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.Measure;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.NodeTest;
import com.miretra.foundation.model.ViewBuilder;
import com.miretra.foundation.model.ViewSettings;
import com.miretra.foundation.xb.XbModel;
import com.miretra.util.job.Job;

/**
 * A view that cuts a model into the hierarchy of a {@link Dicer} and keeps only the elements its
 * filter accepts; a folder stays while anything below it is kept.
 */
public class FilteredHiDicer extends ViewBuilder implements Filterable {

  private final Dicer dicer;

  private NodeTest filter;

  public FilteredHiDicer(Dicer dicer) {
    this.dicer = dicer;
  }

  public NodeTest getFilter() {
    return filter;
  }

  public void setFilter(NodeTest filter) {
    this.filter = filter;
  }

  @Override
  public String getLabel() {
    return dicer.getTitle();
  }

  @Override
  public String getDescription() {
    return dicer.getCaption();
  }

  /**
   * The view reads no dependency measure of its own.
   */
  @Override
  public Measure getAttributes() {
    return null;
  }

  @Override
  public char getSeparatorChar() {
    String sep = dicer.getSeparator();
    return sep != null && sep.length() > 0 ? sep.charAt(0) : super.getSeparatorChar();
  }

  /**
   * Dices a flat hierarchy of the model's nodes, one assembly each, then drops what the filter
   * rejects.
   */
  @Override
  protected ModelComponent buildModel(XbModel model, Job job, ViewSettings settings) throws Exception {
    this.settings = settings;
    ModelComponent base = new ModelComponent(model, this);
    for (NodeIterator i = model.graph.nodeIterator(); i.hasNext();) {
      base.root.addChild(new Assembly(i.next()));
    }
    ModelComponent diced = dicer.dice(base);
    if (filter != null)
      prune(diced.root);
    return diced;
  }

  private void prune(Element2 e) {
    for (ElementIterator i = e.childIterator(); i.hasNext();) {
      Element2 child = i.next();
      prune(child);
      if (child.getChildCount() == 0 && !filter.accept(child))
        child.delete();
    }
  }
}
