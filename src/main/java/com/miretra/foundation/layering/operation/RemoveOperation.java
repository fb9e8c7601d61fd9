package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.LayerCollection;

public class RemoveOperation extends SetBooleanFlagAction {

  public RemoveOperation(LayerCollection model, String oldName) {
    super(model, oldName);
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  @Override
  public void apply() {
    // Removes from the model the entry that parseValue derives from the name given to the
    // constructor.
    model.remove(parseValue());
  }

}
