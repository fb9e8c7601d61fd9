/*
 * Hosts a project browser inside a component built from an XML element, and acts as both its
 * browser view and its workspace. The constructor takes the browser application and metrics
 * configuration from the GUI object, creates the ProjectBrowser with this panel as its view, and
 * registers the recent-repository list with the application's persistence manager. build creates
 * the MainWindow from the "window" child element. Workspace calls reach that window through
 * window(), which builds it on first use. Widget lookups go through the model of the window's
 * holder.
 */
package com.miretra.assemblies.seaview;

import com.miretra.seaview.browser.BrowserActions;
import com.miretra.seaview.browser.BrowserApp;
import com.miretra.seaview.browser.BrowserView;
import com.miretra.seaview.browser.HelpWindowlet;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.ViewPane;
import com.miretra.seaview.browser.Workspace;
import com.miretra.seaview.repository.RecentRepositories;
import com.miretra.util.job.AbstractJobExecutor;
import com.miretra.util.recent.RecentList;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.perspective.PerspectiveListener;
import com.miretra.seaview.browser.windowlets.AnalysisWindowlet;
import com.miretra.seaview.browser.windowlets.BrowserActionsWindowlet;
import com.miretra.seaview.metrics.config.MetricsConfig;
import com.miretra.util.xml.components.XmlComponent;
import com.miretra.util.xml.XmlException;

import org.jdom.Element;

/**
 * A panel for hosting a browser window.
 */
public class BrowserPanel extends XmlComponent
						  implements BrowserView, Workspace {
	/**
	 * Package-private, so classes in this package can read it directly as well as through
	 * getBrowser.
	 */
	final ProjectBrowser browser;
	private final BrowserActions browserWindowlet;
	private final BrowserApp browserApp;
	private final com.miretra.widgets.state.WidgetState widgetState;
	private final MainWindow mainWindow;
	private final MetricsConfig metricsConfig;
	
	/**
	 * Field initializers such as jobManager and recentRepositories run after super(el) and before
	 * this body, so recentRepositories already exists when the constructor registers it.
	 */
	public BrowserPanel(Element el, S101Gui gui, boolean topBar) throws XmlException {
		super(el);
		this.browserApp 		= gui.browserApp;
		this.metricsConfig		= gui.metricsConfig;
		widgetState = new com.miretra.widgets.state.WidgetState();
		browser = new ProjectBrowser(gui, this, topBar);
		// the repositories connected to are kept in the options from one start to the next
		browser.getApplication().getPersistenceManager().addPersistable(recentRepositories);
		// The browser's action set; getHelpWindowlet looks up the help windowlet in it.
		browserWindowlet = browser.getBrowser();
		addChild(browser);
		// The widget-model methods below read the window through this cached reference, and only
		// getRootModel calls ensureBuilt first.
		mainWindow = (MainWindow)childAt(0);
	}

	@Override
	protected void build(Object props) throws XmlException {
		// The new window is not stored in a field here; window() and the constructor reach it as
		// child 0.
		new MainWindow(findElement("window"), this, browser);
	}

	public final ProjectBrowser getBrowser() {
		return browser;
	}

	public BrowserActions getBrowserWindowlet() {
		return browserWindowlet;
	}

	public BrowserApp getBrowserApp() {
		return browserApp;
	}

	public HelpWindowlet getHelpWindowlet() {
		// The help windowlet travels as the data of the action named "ihelp", and the cast assumes
		// that data is a HelpWindowlet.
		return (HelpWindowlet)getBrowserWindowlet().getAction("ihelp").getData();
	}

	public com.miretra.widgets.state.WidgetState getWidgetState() {
		return widgetState;
	}
	
	public com.miretra.widgets.model.WidgetModel getRootModel() {
		// Makes sure the window and its holder exist before their model is read.
		ensureBuilt();
		return mainWindow.holder.getModel();
	}

	public com.miretra.widgets.model.WidgetNode findWidget(String path) {
		return mainWindow.holder.getModel().findNode(path);
	}

	public com.miretra.widgets.model.WidgetNode getTopLevelWidget() {
		return mainWindow.holder.getModel().getTopNode();
	}

	public void setFocus(com.miretra.widgets.model.WidgetNode path) {
		mainWindow.holder.getModel().select(path);
	}
	
	public MetricsConfig getMetricsConfig() {
		return metricsConfig;
	}

	public Class getPublisherClass() {
		// Hands out the publisher's class object, not an instance.
		return com.miretra.seaview.pages.publish.ScriptPublisher.class;
	}

	// ---- Workspace: the window of the browser; asking for it builds the window.

	private final AbstractJobExecutor jobManager = new AbstractJobExecutor(true) {
	};
	/**
	 * The constructor registers this same instance with the persistence manager, and getTracker
	 * returns it.
	 */
	private final RecentList recentRepositories = new RecentRepositories(10);

	private MainWindow window() {
		ensureBuilt();
		// ensureBuilt runs first so that this cast finds the MainWindow that build created.
		return (MainWindow)childAt(0);
	}

	public MainWindow getMainWindow() {
		return window();
	}

	public SeaviewModuleBase getLanguage() {
		return browserApp.getLanguagePack();
	}

	public Perspective getPerspective(String name) {
		return window().getPerspective(name);
	}

	public void setPerspective(Perspective perspective) {
		window().setPerspective(perspective);
	}

	public void addPerspectiveListener(PerspectiveListener listener) {
		window().addPerspectiveListener(listener);
	}

	public ViewPane getViewPane() {
		// The main window itself serves as the view pane.
		return window();
	}

	public AbstractJobExecutor getJobManager() {
		return jobManager;
	}

	public HelpWindowlet getHelp() {
		return getHelpWindowlet();
	}

	public RecentList getTracker() {
		return recentRepositories;
	}

	public Object getAnalysisWindowlet() {
		// Looked up by class in the window and returned untyped.
		return window().findWindowlet(AnalysisWindowlet.class);
	}
}
