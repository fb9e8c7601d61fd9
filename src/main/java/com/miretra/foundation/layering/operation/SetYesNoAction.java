/*
 * Parses the text held from construction into a boolean and writes it to the layer collection's
 * locked flag.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.LayerCollection;

/**
 * <p/>
 * Operation for setting a flag of a layer collection from a yes/no text.
 * 
 */
public class SetYesNoAction extends com.miretra.foundation.layering.EditContext {
    public final LayerCollection model;
    public final String value;


    public SetYesNoAction(LayerCollection model, String value) {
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
     * Matching ignores case and surrounding spaces, so " YES ", "y" and "True" give true. Null or
     * anything else gives false.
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
        // Every apply overwrites the locked flag, so unrecognised text sets it to false.
        model.setLocked(parseValue());
    }

}
