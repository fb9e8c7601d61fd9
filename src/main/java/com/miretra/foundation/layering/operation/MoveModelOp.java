/*
 * Moves a model within its layering system when applied, passing the atEnd flag on to the system's
 * moveModel. The model field holds the system and target holds the model being moved; isApplicable
 * reports false.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.logging.HeadwayLogger;

/**
 * <p>Title: MoveModelOp </p>
 * <p>Description: Reorders the model inside the system</p>
 * 
 */
public class MoveModelOp extends EditContext {

  private final LayeringSystem model;
  private final LayerCollection target;
  private final boolean atEnd;

  /**
   *
   * @param system the parent system
   * @param toMove the model to move
   */
  public MoveModelOp(LayeringSystem system, LayerCollection toMove, boolean moveToEnd) {
    this.model = system;
    this.target = toMove;
    this.atEnd = moveToEnd;
  }

  @Override
  public boolean isApplicable() {
    return false;
  }

  @Override
  public LayerCollection getSelectedModel() {
    // Returns the model being moved; since target never changes, the log and null happen only when
    // the constructor was given a null model.
    if (target != null)
      return target;
    else
      HeadwayLogger.info("Call to OpMoveModel::getModel before op performed, so will have to return null");
    return null;
  }

  @Override
  public void apply() {
    model.moveModel(target, atEnd);
  }
}
