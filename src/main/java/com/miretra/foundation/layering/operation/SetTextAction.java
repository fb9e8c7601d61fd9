/*
 * Replaces a layer collection's description with text fixed at construction, and isApplicable
 * returns false.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.LayerCollection;

/**
 * <p/>
 * Operation for setting the text of a layer collection.
 * 
 */
public class SetTextAction extends com.miretra.foundation.layering.EditContext {
    public final LayerCollection model;
    public final String text;


    public SetTextAction(LayerCollection model, String text) {
        this.model = model;
        this.text = text;
    }


    @Override
    public boolean isApplicable() {
        return false;
    }


    @Override
    public LayerCollection getSelectedModel() {
        return model;
    }


    @Override
    public void apply() {
        // The text field is written through setDescription, passed on as given without checks.
        model.setDescription(text);
    }

}
