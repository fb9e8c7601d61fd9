/*
 * Replaces or extends the pattern of one layer collection's root cell with a given text. The
 * append flag, fixed at construction, picks which, and isApplicable returns true in every case.
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.LayerCollection;

/**
 * <p/>
 * Operation for setting or appending text to the expression of the root cell
 * of a layering model
 * 
 */
public class AppendCellTextAction extends com.miretra.foundation.layering.EditContext {
    public final LayerCollection model;
    public final String text;
    public final boolean append;


    public AppendCellTextAction(LayerCollection model, String text,
            boolean append) {
        this.model = model;
        this.text = text;
        this.append = append;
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
        // Appending joins with a comma, so root pattern "a" plus text "b" becomes "a,b".
        if (append) {
            model.getRoot().setPattern(
                model.getRoot().getPattern() + "," + text);
        } else {
            model.getRoot().setPattern(text);
        }
    }

}
