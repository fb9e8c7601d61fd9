package com.miretra.widgets.app;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows messages, errors and exceptions to the user in option panes titled with this dialog's
 * title and placed over its parent. Without a display the text goes to the log instead.
 */
public class ErrorDialog {

    /** Bit set in {@link #prompt(String)}'s result when "Don't show this again" was ticked. */
    public static final int DONT_ASK_AGAIN = 0x40;

    private String title;

    private Component parent;

    public ErrorDialog() {
        this(null, null);
    }

    public ErrorDialog(String title, Component parent) {
        this.title = title;
        this.parent = parent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFrame(Component parent) {
        this.parent = parent;
    }

    /**
     * Shows the message unless the user asked before not to see it again: the answer is kept in
     * the options under the key.
     */
    public void show(String message, Options options, String key) {
        if (!options.getBoolean(key, true)) return;
        if (GraphicsEnvironment.isHeadless()) {
            HeadwayLogger.info(message);
            return;
        }
        JCheckBox dontShow = new JCheckBox("Don't show this again");
        JOptionPane.showMessageDialog(parent, new Object[] {message, dontShow}, title, JOptionPane.INFORMATION_MESSAGE);
        if (dontShow.isSelected()) options.putBoolean(key, false);
    }

    public void showMessage(String message) {
        showPane(message, JOptionPane.INFORMATION_MESSAGE);
    }

    public void showWarning(String message) {
        showPane(message, JOptionPane.WARNING_MESSAGE);
    }

    public void showError(String message) {
        showPane(message, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the message and the exception's own message; the stack trace goes to the log.
     */
    public void showError(String message, Throwable t) {
        HeadwayLogger.severe(message, t);
        showPane(t.getMessage() == null ? message : message + "\n" + t.getMessage(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the message with the exception's stack trace in a scrolling text area.
     */
    public void showException(String message, Throwable t) {
        HeadwayLogger.severe(message, t);
        if (GraphicsEnvironment.isHeadless()) return;
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        JTextArea text = new JTextArea(trace.toString(), 12, 60);
        text.setEditable(false);
        JOptionPane.showMessageDialog(parent, new Object[] {message, new JScrollPane(text)}, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Asks OK/Cancel with a "Don't show this again" box.
     *
     * @return the option pane's answer (OK_OPTION or CANCEL_OPTION; closing the window counts as
     *         CANCEL_OPTION), or'ed with
     *         {@link #DONT_ASK_AGAIN} when the box was ticked. Without a display: OK_OPTION.
     */
    public int prompt(String message) {
        if (GraphicsEnvironment.isHeadless()) {
            HeadwayLogger.info(message);
            return JOptionPane.OK_OPTION;
        }
        JCheckBox dontAsk = new JCheckBox("Don't show this again");
        int answer = JOptionPane.showConfirmDialog(parent, new Object[] {message, dontAsk}, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer == JOptionPane.CLOSED_OPTION) answer = JOptionPane.CANCEL_OPTION;
        return answer | (dontAsk.isSelected() ? DONT_ASK_AGAIN : 0);
    }

    private void showPane(String message, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            if (type == JOptionPane.ERROR_MESSAGE) HeadwayLogger.severe(message);
            else if (type == JOptionPane.WARNING_MESSAGE) HeadwayLogger.warning(message);
            else HeadwayLogger.info(message);
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, type);
    }
}
