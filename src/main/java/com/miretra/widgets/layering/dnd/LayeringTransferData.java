/*
 * Holds the dragged cells together with a LayerCollection context, which is null when
 * LayeringTransferable is built without one.
 */
package com.miretra.widgets.layering.dnd;

import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.Cell;

public class LayeringTransferData {

    public final Cell[] items;

    public final LayerCollection context;

    public LayeringTransferData(Cell[] items, LayerCollection context) {
        this.items = items;
        this.context = context;
    }

}
