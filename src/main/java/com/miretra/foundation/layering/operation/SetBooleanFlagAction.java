/*
 * Sets a layer collection's enforced flag from the text given at construction, as parsed by
 * parseValue.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.LayerCollection;

/**
 * <p/>
 * Operation for setting a flag of a layer collection from a yes/no text.
 * 
 */
public class SetBooleanFlagAction extends com.miretra.foundation.layering.EditContext {
    public final LayerCollection model;
    public final String value;


    public SetBooleanFlagAction(LayerCollection model, String value) {
        this.model = model;
        this.value = value;
    }


    @Override
    public boolean isApplicable() {
        return false;
    }


    @Override
    public LayerCollection getSelectedModel() {
        return model;
    }


    /**
     * The text is trimmed and lower-cased, and only "yes", "y" or "true" count as true. Null and
     * any other text, such as "no", "1" or "on", give false.
     */
    protected boolean parseValue() {
        boolean yes = false;
        if (value != null) {
            if (value.trim().toLowerCase().equals("yes") ||
                    value.trim().toLowerCase().equals("y") ||
                    value.trim().toLowerCase().equals("true")) {
                yes = true;
            }
        }
        return yes;
    }


    @Override
    public void apply() {
        // The parsed value always overwrites the flag, so unrecognised text clears it.
        model.setEnforced(parseValue());
    }

}
