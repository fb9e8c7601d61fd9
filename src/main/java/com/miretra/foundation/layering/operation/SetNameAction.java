/*
 * Sets a layer collection's name to a string fixed at construction, and isApplicable returns
 * false.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.LayerCollection;

/**
 * <p/>
 * Operation for setting the name of a layer collection.
 * 
 */
public class SetNameAction extends com.miretra.foundation.layering.EditContext {
    public final LayerCollection model;
    public final String name;


    public SetNameAction(LayerCollection model, String name) {
        this.model = model;
        this.name = name;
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
        // The stored name is passed on as given, without trimming or checks.
        model.setName(name);
    }

}
