package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;

/**
 * Code map node that also records whether it is tangled and whether it is fat; both flags are
 * final and set only at construction.
 */
public class FlaggedCodeMapNode extends CodeMapNode {

    final boolean tangled, fat;
    
    /**
     * @param source
     * @param mc
     * @param layering
     */
    public FlaggedCodeMapNode(Object source, Element2 mc, LayerCollection layering) {
        // No sibling links, and both flags are false.
        this(source, mc, layering, null, false, false);
    }

    /**
     * 
     * @param source
     * @param mc
     * @param layering
     * @param sibLinks
     * @param tangled
     */
    public FlaggedCodeMapNode(Object source, Element2 mc, LayerCollection layering, LayerRule sibLinks[], boolean tangled) {
        // fat defaults to false.
        this(source, mc, layering, sibLinks, tangled, false);
    }
    
    /**
     * 
     * @param source
     * @param mc
     * @param layering
     * @param sibLinks
     * @param tangled
     * @param fat
     */
    public FlaggedCodeMapNode(Object source, Element2 mc, LayerCollection layering, LayerRule sibLinks[], 
            boolean tangled, boolean fat) {
        
        super(source, mc, layering, sibLinks);
        
        this.tangled = tangled;
        this.fat = fat;
    }

}
