package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.seaview.browser.BrowserEvent;

/**
 * A move to an item of the code map: the item, the layering it is shown in, and the layers of
 * its siblings that link to it.
 */
public class CodeMapNode extends BrowserEvent {

    private final LayerCollection layering;
    private final LayerRule[] sibLinks;

    public CodeMapNode(Object source, Element2 mc, LayerCollection layering, LayerRule[] sibLinks) {
        super(source, mc);
        this.layering = layering;
        this.sibLinks = sibLinks;
    }

    public LayerCollection getLayering() {
        return layering;
    }
}
