package com.miretra.foundation.filter;

import com.miretra.foundation.model.ModelComponent;

/**
 * Apply returns nothing, so its whole effect is a change to the model passed in.
 */
public interface Applicable {

  /**
   * Apply this selection filter to a model.
   * 
   * @param model the model to apply the filter to.
   */
  public void apply(ModelComponent model);

}
