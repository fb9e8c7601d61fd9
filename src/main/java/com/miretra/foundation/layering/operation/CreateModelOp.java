/*
 * Creates a model in the given layering system when applied: a copy of the template through
 * LayeringCopier when one is given, otherwise a blank model from the system. The result lives in
 * resultModel, so getSelectedModel logs and returns null until apply has run, and hasSelectedModel
 * reports false.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.layering.runtime.LayeringCopier;
import com.miretra.logging.HeadwayLogger;

import java.util.HashMap;

/**
 * <p>Title: CreateModelOp</p>
 * <p>Description: Creates a blank model, or a copy of the given template model</p>
 * 
 */
public class CreateModelOp extends EditContext {

  public final LayeringSystem model;
  public final LayerCollection template;

  private LayerCollection resultModel;

  public CreateModelOp(LayeringSystem model, LayerCollection template) {
    this.model = model;
    this.template = template;
  }

  @Override
  public boolean isRecordable() {
    return false;
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  @Override
  public boolean hasSelectedModel() {
    return false;
  }

  @Override
  public LayerCollection getSelectedModel() {
    if (resultModel != null)
      return resultModel;
    else
      HeadwayLogger.info("Call to OpCreateModel::getModel before op performed, so will have to return null");
    return null;
  }

  @Override
  public void apply() {

    if (template != null) { //copying the given diagram
      resultModel = LayeringCopier.copyDiagram(template, model, new HashMap());
    }
    else {
      resultModel = model.addModel(); //create the blank model
    }

    // A model with no rows is marked not edited, so a blank model or empty copy isn't counted as a
    // change; a copy with rows keeps whatever edited state the copier left.
    if (resultModel.getRowCount() == 0)
      resultModel.setEdited(false);
  }
}
