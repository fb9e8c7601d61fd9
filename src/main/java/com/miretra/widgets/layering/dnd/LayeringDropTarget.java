/*
 * Receives drops on a DragHost's component and passes them to the host. dragEnter picks the data
 * flavor and decides whether the drag is acceptable. Both are kept in fields and reused by every
 * later dragOver, dropActionChanged and drop until the next enter. Drags are accepted only as copy
 * or move. A drop pulls the transfer data for the chosen flavor, hands it to handleDrop and
 * reports any failure in a dialog. Every drop, accepted or not, ends by clearing
 * LayeringTransferable's static drag state.
 */
package com.miretra.widgets.layering.dnd;

import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.Cell;
import com.miretra.logging.HeadwayLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JOptionPane;

public class LayeringDropTarget implements DropTargetListener {

    protected DragHost host;

    protected DropTarget dropTarget;

    /**
     * Set by checkFlavors on enter; while false, updateDragAction rejects every action.
     */
    protected boolean acceptable;

    protected DataFlavor flavor;

    public LayeringDropTarget(DragHost host) {
        this.host = host;
        // The target is created active, with move as its default actions and this object as its
        // listener.
        dropTarget = new DropTarget(host.getComponent(), DnDConstants.ACTION_MOVE, this, true);
    }

    public void dragEnter(DropTargetDragEvent event) {
        checkFlavors(event);
        updateDragAction(event);
    }

    public void dragExit(DropTargetEvent event) {
        host.handleDragExit(event);
    }

    public void dragOver(DropTargetDragEvent event) {
        updateDragAction(event);
        host.handleDragOver(event);
    }

    public void dropActionChanged(DropTargetDragEvent event) {
        updateDragAction(event);
    }

    public void drop(DropTargetDropEvent event) {
        try {
            // Only drops whose action has the copy or move bit are taken; a link-only drop has
            // neither and is rejected.
            if ((event.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
                event.acceptDrop(event.getDropAction());

                // Get the transfer which can provide the dropped item data
                Transferable transferable = event.getTransferable();
                try {
                    Object data = transferable.getTransferData(flavor);
                    host.handleDrop(event, data);
                    event.dropComplete(true);
                } catch (Exception ex) {
                    HeadwayLogger.logStackTrace(ex);
                    event.dropComplete(false);
                    JOptionPane.showMessageDialog(host.getComponent(), (ex.getMessage() != null ? ex.getMessage() : "Unable to drop the selected item."), "Drop ...",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } else
                event.rejectDrop();

        } finally {
            // Runs on reject and on failure too, so the static drag data never outlives the drop;
            // the source's dragDropEnd ending it again only nulls it once more.
            LayeringTransferable.end();
        }
    }

    protected boolean updateDragAction(DropTargetDragEvent event) {
        int action = event.getDropAction();
        int sourceActions = event.getSourceActions();

        boolean acceptedDrag = false;

        if (acceptable && (sourceActions & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
            // A proposed action with neither copy nor move, such as link, is still accepted as
            // copy, provided the source offers copy or move.
            if ((action & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
                event.acceptDrag(DnDConstants.ACTION_COPY);
                acceptedDrag = true;
            } else {
                event.acceptDrag(action);
                acceptedDrag = true;
            }
        } else
            event.rejectDrag();

        return acceptedDrag;
    }

    /**
     * Takes the first flavor whose representation class is assignable to LayeringTransferData,
     * Cell or LayerCollection; LayeringTransferable's cellDataFlavor passes the first test.
     */
    protected void checkFlavors(DropTargetDragEvent event) {
        acceptable = false;

        // Get data flavors being dragged
        DataFlavor[] flavors = event.getCurrentDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
            Class repClass = flavors[i].getRepresentationClass();
            if (LayeringTransferData.class.isAssignableFrom(repClass)) {
                flavor = flavors[i];
                acceptable = true;
                break;
            } else if (Cell.class.isAssignableFrom(repClass)) {
                flavor = flavors[i];
                acceptable = true;
                break;
            } else if (LayerCollection.class.isAssignableFrom(repClass)) {
                flavor = flavors[i];
                acceptable = true;
                break;
            }
        }
    }

}
