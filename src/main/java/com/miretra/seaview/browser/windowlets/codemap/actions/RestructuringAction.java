/*
 * Base for code map edit actions that submit restructuring changes. It answers the edit-context
 * questions as not recordable, not applicable, always applicable on request and without a target,
 * and reports the given layering as the selected model. Subclasses such as the add and extract
 * actions override isApplicable to return true, and addChildrenFromLayering appends every cell the
 * layering collects to the change list.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;

import java.util.List;

public abstract class RestructuringAction extends EditContext {

  // action context
  protected final LayerCollection layering;

  public RestructuringAction(LayerCollection layering) {

    this.layering = layering;

  }

  /** Override super impl. */
  @Override
  public boolean isRecordable() {

    return false;

  }

  /** Override super impl. */
  @Override
  public boolean isApplicable() {

    return false;

  }

  /** Override super impl. */
  @Override
  public boolean canApply() {

    return true;

  }

  /** Override super impl. */
  @Override
  public LayerRule getTarget() {

    return null;

  }

  @Override
  public LayerCollection getSelectedModel() {

    return layering;

  }

  protected void addChildrenFromLayering() {

    getChanges().addAll((List) layering.collectCells(true, true, true));

  }

}
