package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;

/**
 * <p>Title: UnlockModelOp </p>
 * <p>Description: Undoes the last edit of the given model, if there is one</p>
 * 
 */
public class UnlockModelOp extends EditContext {

  public final LayerCollection model;

  public UnlockModelOp(LayerCollection model) {
    this.model = model;
  }

  @Override
  public boolean isCommitted() {
    // It always reports itself committed and never asks for a refresh.
    return true;
  }

  @Override
  public boolean needsRefresh() {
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
    // A null model or one that is not locked makes this a no-op.
    if (model != null && model.canUndo()) {
      model.undo();
    }
  }
}
