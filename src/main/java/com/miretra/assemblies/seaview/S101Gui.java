package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;
import com.miretra.seaview.browser.BrowserApp;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.metrics.config.MetricsConfig;
import com.miretra.util.license.LicenseSettings;
import com.miretra.util.options.Options;
import com.miretra.widgets.app.ApplicationContext;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The GUI application: the services of the application folder, the options and the "licenses"
 * license space, and the main frame with the browser panel laid out by the browser
 * application's layout XML. Closing the frame asks to save and exits as the Exit menu does.
 */
public class S101Gui extends ApplicationContext {

	/** Where the structural analysis configurations are read from in the application folder. */
	public static final String METRICS_CONFIG = "conf/metrics.xml";

	final BrowserApp browserApp;
	final MetricsConfig metricsConfig;
	private final BrowserPanel panel;

	public S101Gui(BrowserApp browserApp, File appDir, Options options, LicenseSettings licenses) throws Exception {
		this.browserApp = browserApp;
		setAppDir(appDir, true);
		setOptions(options);
		setProperty("licenses", licenses);
		metricsConfig = new MetricsConfig(readXml(METRICS_CONFIG));

		JFrame frame = new JFrame(Branding.getBrand().getAppName());
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setFrame(frame);
		getMessenger().setFrame(frame);
		getMessenger().setTitle(Branding.getBrand().getAppName());

		panel = new BrowserPanel(readXml(browserApp.getLayout()), this, false);
		final ProjectBrowser browser = panel.getBrowser();
		browserApp.getLanguagePack().setController(browser);

		MainWindow window = panel.getMainWindow();
		window.open(browser);
		frame.setJMenuBar(window.createMenuBar(panel.getBrowserWindowlet(), getToolbarModel()));
		frame.getContentPane().add(window.getContent(), BorderLayout.CENTER);
		if (window.getTitle() != null)
			frame.setTitle(Branding.getBrand().getAppName() + " - " + window.getTitle());
		frame.setSize(window.getWidth(), window.getHeight());
		frame.setLocationRelativeTo(null);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				browser.saveSettings(true);
			}
		});
	}

	/**
	 * Runs the language pack's first-time setup, such as the welcome wizard that asks for the
	 * flavor home, when it needs one.
	 */
	public void checkSetup() {
		SeaviewModuleBase languagePack = browserApp.getLanguagePack();
		if (languagePack.customSetupRequired())
			languagePack.performCustomSetup();
	}

	public BrowserPanel getPanel() {
		return panel;
	}

	public ProjectBrowser getBrowser() {
		return panel.getBrowser();
	}

	/** Shows the main frame. */
	public void show() {
		getFrame().setVisible(true);
	}

	private Element readXml(String name) throws Exception {
		InputStream in = openStream(name);
		try {
			Document doc = new SAXBuilder().build(in);
			return doc.getRootElement();
		} finally {
			in.close();
		}
	}
}
