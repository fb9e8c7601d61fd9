/*
 * Embeds two JavaFX web views, one for a welcome page and one for HTML reports, in a Swing panel
 * with one Scene whose root is swapped between them. All JavaFX work is queued with
 * Platform.runLater, which runs tasks in posting order, so the constructor's task creates the
 * views and the scene before any show call's task touches them.
 */
package com.miretra.seaview.browser.windowlets.analysis;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.ProjectBrowser;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A JavaFX panel that shows the welcome page and HTML reports in web views.
 */
public class WebViewPanel extends JFXPanel{
	private WebEngine welcomeEngine= null;
	private WebView welcomeView = null;
	
	private WebEngine reportEngine = null;
	private WebView reportView = null;
	
	/**
	 * Set after the first welcome load; later showWelcome calls only switch the root back and
	 * ignore their html.
	 */
	private boolean loaded = false;
	Scene scene = null;
	/**
	 * The listener currently attached to the report engine's load state.
	 */
	private LoadListener loadListener;
	
	public WebViewPanel(final ProjectBrowser browser) {
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				welcomeView = new WebView();
				welcomeEngine = welcomeView.getEngine();
				scene =  new Scene(welcomeView,Color.WHITE);
				setScene(scene);
				
				reportView = new WebView();
				reportEngine = reportView.getEngine();
				
				// apply the stylesheets for the html
				try {
					// With a null browser, as main passes, this lookup throws inside the try, so
					// only the warning is logged.
					welcomeEngine.setUserStyleSheetLocation(browser.getApplication().getResource("conf/welcome-jfx.css").toURI().toString());	
					reportEngine.setUserStyleSheetLocation(browser.getApplication().getResource("conf/report.css").toURI().toString());
				} catch (Exception e) {
					HeadwayLogger.warning("Stylesheet could not be applied to welcome page.");
				}
			}
		});
	}
	public void showWelcome(final String html ) {
		try {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					synchronized(scene) {
						if (!loaded) {
							welcomeEngine.loadContent(html);
							welcomeEngine.getLoadWorker().stateProperty().addListener(new LoadListener(welcomeEngine)); 
							loaded = true;
						} else
							scene.setRoot(welcomeView);
					}
				}
			});
		} catch(Exception e) {
			HeadwayLogger.logStackTrace(e);
		}
	}
	
	public void showReport(final String html) {
		Platform.runLater(new Runnable() {
			public void run() {
				synchronized (scene) {
					// Each report replaces the previous content, and the report view is made the
					// root before loading starts.
					scene.setRoot(reportView);
					// Unregister the previous load listener before adding a new one,
					// else listeners stack up.
					if (loadListener != null) {
						reportEngine.getLoadWorker().stateProperty().removeListener(loadListener);
					}
					loadListener = new LoadListener(reportEngine);
					reportEngine.getLoadWorker().stateProperty().addListener(loadListener);
					reportEngine.loadContent(html);	
				}
			}
		});
	}
	/**
	 * Opens the panel alone in a frame with no browser, so neither stylesheet is applied.
	 */
	public static void main(String args[]) {
		SwingUtilities.invokeLater(new Runnable() {
	           public void run(){
	        	   JFrame frame = new JFrame();
	        	   frame.setSize(300, 400);
	        	   frame.add(new WebViewPanel(null));
	        	   frame.setVisible(true);
	           }
		});
   }

}
