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
    // Sets the model's strict layering from the yes/no text given to the constructor.
    model.setStrict(parseValue());
  }

}
