package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.seaview.browser.BrowserEvent;

/**
 * A move to an item of the code map: the item and the layering it is shown in.
 */
public class CodeMapNode extends BrowserEvent {

    private final LayerCollection layering;

    /**
     * @param sibLinks the layers of the item's siblings that link to it, as the subclasses pass
     *                 them; the event does not keep them
     */
    public CodeMapNode(Object source, Element2 mc, LayerCollection layering, LayerRule[] sibLinks) {
        super(source, mc);
        this.layering = layering;
    }

    public LayerCollection getLayering() {
        return layering;
    }
}
