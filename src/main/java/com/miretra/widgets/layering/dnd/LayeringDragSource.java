/*
 * Starts drags from a DragHost's component. The constructor registers a gesture recognizer for
 * copy or move gestures, and each recognized gesture asks the host for its cells, wraps them in a
 * LayeringTransferable and starts the drag. LayeringTransferable's static drag state is opened
 * once the drag starts and cleared in dragDropEnd, and the host is told at both points; the other
 * source callbacks do nothing.
 */
package com.miretra.widgets.layering.dnd;

import com.miretra.foundation.layering.Cell;

import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

/**
 * A convenient implementation of DragGestureListener and
 * DragSourceListener bound to a DragHost
 */
public class LayeringDragSource implements DragGestureListener, DragSourceListener {

    protected DragHost host;

    public LayeringDragSource(DragHost host) {
        this.host = host;
        DragSource dragSource = DragSource.getDefaultDragSource();
        // Gestures on the host component are reported to dragGestureRecognized on this object.
        dragSource.createDefaultDragGestureRecognizer(host.getComponent(), DnDConstants.ACTION_COPY_OR_MOVE, this);

    }

    public void dragGestureRecognized(DragGestureEvent event) {
        Cell[] items = host.getDragItems();
        // A null or empty array means there is nothing to drag, so the gesture is ignored and no
        // drag state is opened.
        if (items != null && items.length > 0) {
            Transferable transferable = new LayeringTransferable(items);

            event.startDrag(cursorFor(event.getDragAction()), transferable, this);
            // The static state is opened in move mode whatever action the gesture chose.
            LayeringTransferable.begin(true);
            host.onDragStarted();
        }
    }

    /**
     * ACTION_MOVE gets the move cursor; copy and any other action get the copy cursor.
     */
    private Cursor cursorFor(int action) {
        return (action == DnDConstants.ACTION_MOVE) ? DragSource.DefaultMoveDrop : DragSource.DefaultCopyDrop;
    }

    public void dragEnter(DragSourceDragEvent e) {
    }

    public void dragOver(DragSourceDragEvent e) {
    }

    public void dragExit(DragSourceEvent e) {
    }

    public void dropActionChanged(DragSourceDragEvent e) {
    }

    public void dragDropEnd(DragSourceDropEvent e) {
        LayeringTransferable.end();
        host.onDragEnded();
    }
}
