package com.miretra.seaview.browser;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.windowlets.Chain;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.app.ApplicationContext;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Shows a topic of the help pages ("help/&lt;topic&gt;.htm" in the application directory or on
 * the class path), served by the help server, in the system's web browser or, where there is
 * none, in a window of its own. As the handler of the in-program help entry it shows the start
 * page.
 */
public class HelpWindowlet extends BaseAction {

	private final ApplicationContext application;
	private JDialog window;
	private JEditorPane pane;

	public HelpWindowlet(ApplicationContext application) {
		this.application = application;
	}

	@Override
	public void perform(Action action) {
		showTopic("Default");
	}

	/**
	 * @return the address of the topic's page, served on this machine if the server runs
	 */
	public URI getTopicUri(String topic) throws Exception {
		URL page = application.getResource("help/" + topic + ".htm");
		URI served = Chain.serve(application.getResource("help")).getUri();
		return served != null ? served.resolve(topic + ".htm") : page.toURI();
	}

	public void showTopic(String topic) {
		try {
			URI uri = getTopicUri(topic);
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(uri);
			else
				showInWindow(uri.toURL());
		} catch (Exception ex) {
			HeadwayLogger.warning("Cannot show help topic " + topic + ": " + ex);
			application.getMessenger().showMessage("No help is available on " + topic);
		}
	}

	private void showInWindow(URL page) throws Exception {
		if (window == null) {
			pane = new JEditorPane();
			pane.setEditable(false);
			pane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						try {
							pane.setPage(e.getURL());
						} catch (Exception ex) {
							HeadwayLogger.warning("Cannot open " + e.getURL());
						}
					}
				}
			});
			window = new JDialog(application.getFrame(), "Help", false);
			window.getContentPane().add(new JScrollPane(pane));
			window.setSize(700, 550);
			window.setLocationRelativeTo(application.getFrame());
		}
		pane.setPage(page);
		window.setVisible(true);
	}
}
