/*
 * Wraps the model's redo as an edit action. The action reports itself as committed, as not needing
 * a refresh, and as always applicable.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.LayerCollection;

/**
 * <p/>
 * Redoes the last undone edit of a model
 * 
 */
public class ModelRefreshAction extends com.miretra.foundation.layering.EditContext {

    public final LayerCollection model;


    public ModelRefreshAction(LayerCollection model) {
        this.model = model;

    }


    @Override
    public boolean isCommitted() {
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
        // With a null model, or one with nothing to redo, apply does nothing instead of failing.
        if (model != null && model.canRedo()) {
            model.redo();
        }
    }
}
