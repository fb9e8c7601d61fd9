package com.miretra.widgets.dialog;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Binds the Escape key of a dialog to its cancel button and shows the dialog as busy.
 */
public class DialogHelper {

    private static final String CANCEL_KEY = "dialog-helper-cancel";

    private final JDialog dialog;

    public DialogHelper(JDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Escape anywhere in the dialog now presses the button.
     */
    public void setCancelButton(final JButton button) {
        JComponent root = dialog.getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CANCEL_KEY);
        root.getActionMap().put(CANCEL_KEY, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (button.isEnabled()) button.doClick();
            }
        });
    }

    /**
     * Shows the wait cursor over the dialog while busy.
     */
    public void setBusy(boolean busy) {
        dialog.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }
}
