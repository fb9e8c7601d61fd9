/*
 * Opens the application's help pages. It first resolves the default help page through the
 * application context, and if that page cannot be found it shows the built-in help viewer.
 * Otherwise it passes the help folder to Chain.serve and opens the returned address in the system
 * browser. When the desktop cannot browse, it tells the user that address instead. Failures while
 * serving or browsing are logged and shown as a message.
 */
package com.miretra.seaview.browser.windowlets;

import com.miretra.logging.HeadwayLogger;
import com.miretra.widgets.HelpSupport;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.app.ApplicationContext;

import java.awt.Desktop;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class HelpAction extends BaseAction {

	private final ApplicationContext helpResolver;

	public HelpAction(ApplicationContext helpResolver) {
		this.helpResolver = helpResolver;
	}

	@Override
	public void perform(Action action) {

		// - without help pages launch the help viewer
		// - open the help in a browser via the desktop api
		// - if the desktop cannot browse, report the address of the help
		// server instead

		Desktop desktop = null;
		if (Desktop.isDesktopSupported()) {
			desktop = Desktop.getDesktop();
		}

		URI helpInfo = null;
		try {
			// helpInfo is only a test for whether the help pages exist, and the fallback address
			// when Chain gives no URI.
			helpInfo = helpResolver.getResource("help/Default.htm").toURI();
		} catch (FileNotFoundException fnfe) {
		} catch (MalformedURLException mfue) {
		} catch (URISyntaxException urise) {
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (helpInfo == null) {
			// Reached when the resource lookup fails with any of the caught exceptions, since each
			// of them leaves helpInfo null.
			new HelpSupport().getHelpBroker().setViewDisplayed(true);
		} else {
			try {
				final URI helpUri = Chain.serve(helpResolver.getResource("help")).getUri();
				if (desktop == null
						|| !desktop.isSupported(Desktop.Action.BROWSE)) {
					// The message is posted to the Swing event thread, as is the failure report
					// below.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							HeadwayLogger.info("Desktop api not supported, help server running at " + helpUri);
							helpResolver.getMessenger().showMessage("Desktop api not supported, help server running at " + helpUri);
						}
					});
				} else {
					if (helpUri != null) {
						desktop.browse(helpUri);
					} else {
						desktop.browse(helpInfo);
					}
				}
			} catch (IOException ioe) {
				reportHelpFailure(ioe);
			} catch (Exception uriSyntexEx) {
				reportHelpFailure(uriSyntexEx);
			}
		}
	}

	/**
	 * Builds the message from the exception text, logs it, and shows it to the user on the event
	 * thread.
	 */
	private void reportHelpFailure(Exception e) {
		final String message = "Could not open the help pages: " + e.getMessage();
		HeadwayLogger.info(message);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				helpResolver.getMessenger().showMessage(message);
			}
		});
	}

}
