package com.miretra.seaview.browser.windowlets;

import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.ProjectListener;
import com.miretra.widgets.perspective.Perspective;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A list of items of the loaded project, such as the issues of its parse or the items it excludes,
 * shown in the main window as a button with the title and the number of items. A click lists the
 * items in a dialog.
 */
public abstract class ItemListWindowlet implements ProjectListener {

	protected final ProjectBrowser browser;

	private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

	private final JButton button = new JButton();

	private XbModel result = null;

	public ItemListWindowlet(ProjectBrowser browser) {
		this.browser = browser;
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDialog(result);
			}
		});
		panel.add(button);
		browser.addProjectListener(this);
		refresh();
	}

	public abstract String getTitle();

	/** @return the number of items of the loaded model, which may be null */
	public abstract int countItems(XbModel result);

	/** Lists the items in a dialog. */
	protected abstract void showDialog(XbModel result);

	/** @return the component shown in the main window */
	public JComponent getContent() {
		return panel;
	}

	/** Shows the title and the number of items again; the button is off while there are none. */
	public void refresh() {
		int n = result == null || browser.getModel() == null ? 0 : countItems(result);
		button.setText(getTitle() + " (" + n + ")");
		button.setEnabled(n > 0);
	}

	private void refreshLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	public void projectOpened(ProjectSource source) {
	}

	public void projectLoaded(ProjectSource source) {
		result = source == null || source.getBuilder() == null ? null : source.getBuilder().getModel();
		refreshLater();
	}

	public void projectUpdated(ProjectSource source) {
		refreshLater();
	}

	public void projectDecorated(ProjectSource source) {
	}

	public void projectCompared(ProjectSource source, Snapshot oldSnapshot) {
	}

	public void projectUnloaded(ProjectSource source) {
		result = null;
		refreshLater();
	}

	public void projectClosed(ProjectSource source) {
		projectUnloaded(source);
	}

	public void projectPerspectiveChanged(Perspective perspective) {
	}
}
