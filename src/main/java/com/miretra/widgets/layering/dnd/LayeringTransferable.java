package com.miretra.widgets.layering.dnd;

import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.Cell;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Transferable class which encapsulates a set of dragged items, plus
 * information about the drag context.
 * <p>
 * The dragged data and the drag state are held statically while a drag is in
 * progress.
 */
public class LayeringTransferable implements Transferable {
    /**
     * Flavor of the transfer data object
     */
    public static final DataFlavor cellDataFlavor = new DataFlavor(LayeringTransferData.class, "TransferableCellData");

    /**
     * Array of accepted data flavors
     */
    static private final DataFlavor[] flavors = { cellDataFlavor };

    /**
     * The dragged data object
     */
    static LayeringTransferData data;

    private static boolean active = false;

    private static boolean moveMode = false;

    public LayeringTransferable(Cell cell) {
        this(new Cell[] { cell }, null);
    }

    public LayeringTransferable(Cell[] cells) {
        this(cells, null);
    }

    public LayeringTransferable(Cell cell, LayerCollection context) {
        this(new Cell[] { cell }, context);
    }

    public LayeringTransferable(Cell[] cells, LayerCollection context) {
        // Each new transferable replaces the shared static data. getTransferData on any instance
        // returns the cells of the transferable created last.
        data = new LayeringTransferData(cells, context);
    }

    /*
     * Return the supported flavors
     */
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int i = 0; i < flavors.length; i++)
            if (flavor.equals(flavors[i]))
                return true;
        return false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (data == null)
            return buffer.toString();
        // Items are joined with commas. For example, three cells print as "a,b,c", each using its
        // own toString.
        for (int i = 0; i < data.items.length; i++) {
            if (i > 0)
                buffer.append(",");
            buffer.append(data.items[i].toString());
        }
        return buffer.toString();

    }

    public Object getTransferData(DataFlavor flavor) {
        if (isDataFlavorSupported(flavor)) {
            // Only the cell flavor yields data. Any other flavor returns null rather than
            // throwing.
            if (flavor.equals(cellDataFlavor))
                return data;
        }
        return null;
    }

    /**
     * Marks a drag as active and records whether it moves. The drag source calls this right after
     * startDrag.
     */
    public static void begin(boolean moveMode) {
        active = true;
        LayeringTransferable.moveMode = moveMode;
    }

    /**
     * Clears the shared data and the active flag. Both the drop target and the drag source call
     * this, so it can run twice for one drag.
     */
    public static void end() {
        data = null;
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isMoveMode() {
        return moveMode;
    }

}
