/*
 * A code map node that adds nothing to CodeMapNode; its short constructor passes null sibling
 * links to the full one, which hands all four arguments to the superclass.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;

public class PlainCodeMapNode extends CodeMapNode {

    /**
     * @param source
     * @param mc
     * @param layering
     */
    public PlainCodeMapNode(Object source, Element2 mc, LayerCollection layering) {
        this(source, mc, layering, null);
    }


    public PlainCodeMapNode(Object source, Element2 mc, LayerCollection layering, LayerRule[] sibLinks) {
        super(source, mc, layering, sibLinks);
    }

}
