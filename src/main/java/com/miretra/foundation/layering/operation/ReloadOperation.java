/*
 * Reloads a whole layering system from a JDOM element as one edit, clearing its models before
 * loading new ones.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;

import org.jdom.Element;

/**
 * Clears all models of the layering system and loads them again from an element.
 */
public class ReloadOperation extends EditContext {

  public final LayeringSystem model;
  public final Element element;

  public ReloadOperation(LayeringSystem model, Element element) {
    this.model = model;
    this.element = element;
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  @Override
  public LayerCollection getSelectedModel() {
    // Returns null because the edit covers the whole system rather than one model.
    return null;
  }

  @Override
  public void apply() {
    model.clearModels(false);
    model.loadModels(element);
  }

}
