/*
 * Singleton metric set built on MetricsRoot. It retitles the inherited Gnlc property as Tangled,
 * then creates a CC metric from SizeMetric over the default filter. It wraps CC in a Fat composite
 * and adds both properties.
 */
package com.miretra.flavor.metrics;

import com.miretra.foundation.metrics.CompositeMetric;
import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.metrics.MetricSet;
import com.miretra.foundation.model.Property;

public class Metrics extends MetricSet {

    public static Metrics getInstance() {
        return instance;
    }

    // ========================================================================
    // PRIVATE

    private static final Metrics instance = new Metrics();


    private Metrics() {

        super(MetricsRoot.getInstance());

        // Gnlc
        Property grf = getProperty("Gnlc");

        // Gnlc is only given a title and description here; its computation comes from the base
        // set.
        grf.setTitle("Tangled");
        grf.setDescription("Measure of the degree to which an item contains " +
                "tangled dependencies");

        // Gedges
        Metric g_m = (Metric) getProperty("Gedges");

        // CC
        Metric cc_m = createMetric("CC",
                MetricsRoot.DEFAULT_FILTER,
                new SizeMetric());

        // Fat
        CompositeMetric dep_m = new CompositeMetric("Fat", new Metric[]{cc_m});

        // Fat has CC as its only component, so its value follows SizeMetric.
        dep_m.setDescription("Measure of the (compositional/cyclomatic) " +
                "complexity of an item");

        //  add properties
        addProperty(grf);
        addProperty(dep_m);

    }

}
