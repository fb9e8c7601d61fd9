/*
 * Dicer that groups elements by the module meta group and names each MetricNode by its short full
 * name. While naming, it copies the model view's separator character into its own separator.
 */
package com.miretra.flavor.metrics;

import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.NodeTest;
import com.miretra.util.options.Options;
import com.miretra.util.keys.Keyed;

public class ModuleView extends Dicer {

    public String getTypeName() {
        return "module";
    }


    public String getTitle() {
        return "Module";
    }


    public String getCaption() {
        return "Module";
    }


    public String getSeparator() {
        return separator;
    }


    @Override
    public void configure(Options settings) {

        // A settings object without a separator entry leaves the current one unchanged, because
        // setSeparator ignores null.
        setSeparator(settings.get("separator"));

    }


    @Override
    public void setSeparator(String separator) {
        if (separator != null) {
            this.separator = separator;
        }
    }


    @Override
    public NodeTest getMetaGroup() {
        return (MetricsRoot.getInstance()).moduleFilter;
    }


    @Override
    protected String getNameFor(Keyed object) {

        String name = null;

        // Any other object gets a null name; each MetricNode refreshes the separator from its
        // model's view first, so a view char '/' becomes "/".
        if (object instanceof MetricNode) {

            MetricNode node_c = (MetricNode) object;

            // retrieve separator
            setSeparator(node_c.getModel().view.getSeparatorChar() + "");

            name = node_c.getFullName(true);

        }

        return name;

    }


    /**
     * Stays "?" until configure supplies a value or the first MetricNode is named.
     */
    private String separator = "?";

}
