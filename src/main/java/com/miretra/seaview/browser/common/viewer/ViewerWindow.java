/*
 * A non-modal dialog that lists each regular file found recursively under the open project's
 * source paths, sorted, and shows the chosen file's text as UTF-8 in a read-only monospaced area.
 * Showing the window calls reload, which clears the list and the text, gathers the files through
 * sourceFiles and collect, and writes a message into the text area when reading fails or nothing
 * is found. Selecting a list entry calls show.
 */
package com.miretra.seaview.browser.common.viewer;

import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.util.paths.PathEntry;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The source viewer: the files found under the source paths of the browser's project, and the
 * text of the one chosen. The list is read again each time the window is shown.
 */
public class ViewerWindow extends JDialog {

	private final ProjectBrowser browser;
	private final DefaultListModel files = new DefaultListModel();
	private final JList list = new JList(files);
	private final JTextArea text = new JTextArea();

	public ViewerWindow(ProjectBrowser browser, Frame owner) {
		super(owner, "Source viewer", false);
		this.browser = browser;
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				show(list.getSelectedValue());
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(text));
		split.setDividerLocation(180);
		getContentPane().add(split, BorderLayout.CENTER);
	}

	@Override
	public void setVisible(boolean visible) {
		// reload runs before the dialog becomes visible, so each opening picks up files that were
		// added or removed since the last one.
		if (visible)
			reload();
		super.setVisible(visible);
	}

	/** Lists the files under the project's source paths. */
	public void reload() {
		files.clear();
		text.setText("");
		List found = new ArrayList();
		ProjectSource model = browser.getModel();
		try {
			// If reading the paths throws, found stays the empty list made above and the error
			// message stays in the text area.
			found = sourceFiles(model);
		} catch (Exception ex) {
			text.setText("The project's source paths cannot be read: " + ex.getMessage());
		}
		for (int i = 0; i < found.size(); i++)
			files.addElement(found.get(i));
		// This message is set only when the text area is still empty, so an error from sourceFiles
		// is not overwritten.
		if (found.isEmpty() && text.getText().length() == 0)
			text.setText(model == null ? "No project is open." : "The project has no source files on its source paths.");
	}

	/**
	 * @return the files under the project's source paths, sorted; none if no project is open
	 */
	public static List sourceFiles(ProjectSource model) throws Exception {
		List found = new ArrayList();
		if (model != null)
			for (Iterator it = model.getSettings().getPaths().getList().iterator(); it.hasNext();)
				collect(new File(((PathEntry)it.next()).getPath()), found);
		// Files sort in File's natural order, which compares their path names.
		Collections.sort(found);
		return found;
	}

	private static void collect(File f, List found) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			// listFiles gives null for a directory it cannot read, so such a directory adds
			// nothing.
			for (int i = 0; children != null && i < children.length; i++)
				collect(children[i], found);
		} else if (f.isFile())
			found.add(f);
	}

	private void show(Object file) {
		// A cleared selection, such as the one files.clear() causes during reload, gives null and
		// is ignored.
		if (!(file instanceof File))
			return;
		try {
			text.setText(new String(Files.readAllBytes(((File)file).toPath()), "UTF-8"));
			text.setCaretPosition(0);
		} catch (Exception ex) {
			text.setText("Cannot read " + file + ": " + ex.getMessage());
		}
	}
}
