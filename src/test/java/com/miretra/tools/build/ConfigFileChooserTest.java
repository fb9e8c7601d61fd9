package com.miretra.tools.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miretra.widgets.app.FileChooserRegistry;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

/** The build wizard's configuration file typed by hand is the file the wizard saves to. */
class ConfigFileChooserTest {

	/** On the event thread, as Swing runs the chooser, whose file list loads in the background. */
	@Test
	void theTypedNameIsTheChosenFile() throws Exception {
		SwingUtilities.invokeAndWait(() -> typeName());
	}

	private static void typeName() {
		ConfigFileChooser field = new ConfigFileChooser(FileChooserRegistry.getInstance().createChooser());
		JTextField text = (JTextField) field.getComponent(0);
		String typed = new File("conf.xml").getAbsolutePath();
		// each key as Swing delivers it: typed (before the text changes), the character, released
		for (int i = 0; i < typed.length(); i++) {
			char c = typed.charAt(i);
			KeyListener[] listeners = text.getKeyListeners();
			for (KeyListener l : listeners)
				l.keyTyped(new KeyEvent(text, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			try {
				text.getDocument().insertString(i, String.valueOf(c), null);
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
			for (KeyListener l : listeners)
				l.keyReleased(new KeyEvent(text, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
		}
		assertEquals(new File(typed), field.getChooser().getSelectedFile());
	}
}
