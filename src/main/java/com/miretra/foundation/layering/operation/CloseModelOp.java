/*
 * Closes a model when applied by asking the model's own layering system to remove it. It is always
 * applicable and reports itself as not recordable.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.runtime.LayeringRuntime;

/**
 * <p>Title: CloseModelOp </p>
 * <p>Description: Closes a LayerCollection, removing it from its runtime.</p>
 * 
 */
public class CloseModelOp extends EditContext {

  final LayerCollection model;
  LayeringRuntime runtime = null;

  public CloseModelOp(LayerCollection model) {
    this.model = model;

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
  public LayerCollection getSelectedModel() {
    return model;
  }

  @Override
  public void apply() {
    // A null model makes this throw NullPointerException when applied.
    model.getLayeringSystem().removeModel(model);
  }

}
