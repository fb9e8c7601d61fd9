package com.miretra.widgets.layering.dnd;

import com.miretra.foundation.layering.Cell;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JComponent;

/**
 * Interface to a class which can act as host for dragged items.<br/>
 * <p>
 * A {@link LayeringDragSource} and a {@link LayeringDropTarget} are bound to a
 * {@link DragHost} and route their drag and drop callbacks to it.
 */
public interface DragHost {

    /**
     * Retrieves the component on which dragging and dropping takes place.
     * 
     * @return an instance of {@link JComponent}
     */
    public JComponent getComponent();

    /**
     * Called once a drag has been started from this host.
     */
    public void onDragStarted();

    /**
     * Called once a drag started from this host has ended.
     */
    public void onDragEnded();

    /**
     * Retrieves the items to be dragged, if any.
     * 
     * @return the items to drag; null or empty if there is nothing to drag.
     */
    public Cell[] getDragItems();

    /**
     * Handles the dragged object leaving the component.
     * 
     * @param event
     *            the drop target event to handle.
     */
    public void handleDragExit(DropTargetEvent event);

    /**
     * Handles the dragged object being moved over the component.
     * 
     * @param event
     *            the drop target drag event to handle.
     */
    public void handleDragOver(DropTargetDragEvent event);

    /**
     * Handles the drop event.
     * 
     * @param event
     *            the drop target event to handle.
     * @param data
     *            the transfer data extracted from the drop event by
     *            {@link LayeringDropTarget}.
     * @throws Exception
     *             reported to the user by {@link LayeringDropTarget}.
     */
    public void handleDrop(DropTargetDropEvent event, Object data) throws Exception;

}
