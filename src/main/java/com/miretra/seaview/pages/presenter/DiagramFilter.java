/*
 * Matches JDOM elements whose name is "diagram".
 */
package com.miretra.seaview.pages.presenter;

import org.jdom.filter.ElementFilter;

/**
 * Filters diagram elements
 */
public class DiagramFilter extends ElementFilter {

    public DiagramFilter() {
        super("diagram");
    }

}
