/*
 * Supplies the new name for a bulk rename: the element's name prefixed by the names of its
 * enclosing ancestors up to the first one that sits directly in a folder. The parts are joined
 * with underscores and made unique in the parent's scope for the element's kind.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.restructuring.Naming;
import com.miretra.seaview.browser.BrowserContext;

import java.util.List;

class QualifiedNameTask extends BulkRename {

    public QualifiedNameTask(BrowserContext browser, List selection, LayerCollection layerCollection) {
        super(browser, selection, layerCollection);
    }


    @Override
    protected String uniqueNameFor(Element2 elementToRename) {

        Element2 parent = elementToRename.getParent();
        String uniqueName = null;

        // Null is returned when the element has no parent or its parent is a folder. Otherwise the
        // walk stops at the first ancestor whose parent is a folder or missing, so method m in
        // Inner in Outer, with Outer directly in a folder, gives "_m", then "_Inner_m", then
        // "Outer_Inner_m".
        if (elementToRename.getParent() != null && !elementToRename.getParent().isFolder()) {
            
            StringBuffer sb = new StringBuffer();
            Element2 current = elementToRename;
            while (current.getParent() != null && !current.getParent().isFolder()) {
                sb.insert(0, "_" + current.getName(false));
                current = current.getParent();
            }
            sb.insert(0, current.getName(false));            
            
            uniqueName = Naming.makeUnique(Naming.getScope(parent), sb.toString(), elementToRename.getKind());
        }

        return uniqueName;

    }
}
