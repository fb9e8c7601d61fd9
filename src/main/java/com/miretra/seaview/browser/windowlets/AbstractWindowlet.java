package com.miretra.seaview.browser.windowlets;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.BrowserEventHandler;
import com.miretra.seaview.browser.BrowserView;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ModelListener;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.SelectionTarget;
import com.miretra.seaview.browser.UpdateDetails;
import com.miretra.seaview.browser.common.BrowserProviders;
import com.miretra.seaview.browser.common.GoToMenuProvider;
import com.miretra.seaview.browser.common.tagging.TagPopupMenuBuilder;
import com.miretra.util.events.ApplicationListener;
import com.miretra.util.tasks.BackgroundTask;
import com.miretra.widgets.DiagramController;
import com.miretra.widgets.SwingUtils;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.docking.DockableContent;
import com.miretra.widgets.docking.FrameBinding;
import com.miretra.widgets.frames.ComponentFrame;
import com.miretra.widgets.frames.WindowFrameBinding;
import com.miretra.widgets.icons.MenuArrowIcon;
import com.miretra.widgets.popup.PopupContributor;
import com.miretra.widgets.popup.PopupMenuBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdom.Element;

/**
 * Common functionality for dockable windows that live in the Seaview Browser
 * window.
 */
public abstract class AbstractWindowlet
		implements
		DockableContent,
		SelectionTarget,
		ModelListener,
		BrowserView,
		DiagramController {

	/**
	 * The browser owning this windowlet.
	 */
	protected final ProjectBrowser browser;

	/**
	 * Model host in use.
	 */
	protected final ModelHub host;

	private final JPanel contentPanel;

	protected final BrowserProviders providers;

	protected final JToolBar toolBar;

	/**
	 * The contributors of the context menu of the windowlet's view.
	 */
	protected final PopupMenuBuilder popupMenu = new PopupMenuBuilder();

	protected final ColoredMenuBar menuBar;

	private final JButton maximizeButton;

	private final Element element;

	/**
	 * Non-null via setFrameBinding(). Implies we are inserted in a dockable
	 * frame.
	 */
	protected FrameBinding frameBinding = null;

	/**
	 * Not null once the windowlet has been shown in a dialog
	 */
	protected JDialog dialog = null;

	public AbstractWindowlet(ModelHub host, Element element) {
		this(host, element, false);
	}

	/**
	 * featured adds the maximize/restore button to the content panel. The element may be null, and
	 * then the id and help checks are skipped.
	 */
	public AbstractWindowlet(ModelHub host, Element element, boolean featured) {

		this.host = host;
		this.browser = host.getBrowser();

		this.element = element;

		// Ensure that no id is defined.
		if (element != null && element.getAttributeValue("id") != null) {
			// An id in the configuration is rejected; the id is taken from the window frame (see
			// getFrameId).
			throw new IllegalStateException(
					"Id attribute IS set in configuration!");
		}

		// A missing help id only logs a warning; getHelpId then falls back to the frame id.
		if (element != null && element.getAttributeValue("help") == null) {
			HeadwayLogger.info("Warning: Help id not defined for frame " + element.getAttributeValue("classname"));
		}

		// init. toolbar, menubar, window maximize/restore buttons
		toolBar = createToolBar();

		menuBar = new ColoredMenuBar();
		menuBar.setBorder(null);
		// The toolbar has to exist first because its background colors the menu bar.
		menuBar.setBackgroundColor(toolBar.getBackground());

		maximizeButton = new JButton();

		// Sets the initial "Maximize" icon and tooltip. This needs browser, which is assigned
		// above.
		setMaximized(false);
		maximizeButton.addActionListener(new MaximizeListener());
		JToolBar tbTemp = createToolBar();
		tbTemp.add(maximizeButton);

		// init. content panel
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(toolBar, BorderLayout.WEST);
		contentPanel.add(menuBar, BorderLayout.CENTER);
		if (featured)
			contentPanel.add(tbTemp, BorderLayout.EAST);

		// init. providers
		providers = new BrowserProviders(browser);
		providers.addProvider(new GoToMenuProvider(browser));
		providers.addProvider(new TagPopupMenuBuilder(browser, this));

		// Registration with the host comes last, so every field of this class is set before the
		// host holds a reference.
		host.addModelListener((ModelListener) this);
		
		host.addView(this);
		
		// Event handling is registered only for subclasses that implement BrowserEventHandler.
		if (this instanceof BrowserEventHandler){
			host.addBrowserEventHandler((BrowserEventHandler) this);	
		}

	}

	/**
	 * Creates a new toolbar with the look and feel used in the seaview applications
	 */
	private JToolBar createToolBar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.setOpaque(false);
		tb.setBorder(null);
		return tb;
	}

	/** @return the windowlet's view, shown below its tool and menu bar */
	public abstract Component getContent();

	/** @return the title the windowlet's frame takes when nothing is shown */
	public abstract String getDefaultTitle();

	/** Does nothing: a windowlet has no pending action unless it says so. */
	public void resetPending() {
	}

	/**
	 * Called for each navigation sent through the host, such as a selection in another windowlet.
	 * Does nothing by default.
	 */
	public void navigated(BrowserEvent event) {
	}

	protected abstract void refreshContent(ModelComponent newModelSource);

	protected abstract void loadContent(ModelComponent newModelSource);

	/**
	 * Called on activateWith(). Repaints the content by default.
	 */
	protected void onModelChanged(ModelComponent model, UpdateDetails details) {
		getContent().repaint();
	}

	/**
	 * Called on updateWith(). Delegates to onModelChanged() by default.
	 */
	protected void onDetailsChanged(ModelComponent model, UpdateDetails details) {
		onModelChanged(model, details);
	}

	/**
	 * Called on reload(). Loads and then refreshes the content.
	 */
	protected void reloadContent(ModelComponent model) {
		loadContent(model);
		refreshContent(model);
	}

	/**
	 * Called on change() while this windowlet is active. Does nothing by
	 * default.
	 */
	protected void onDocumentChanged(ModelComponent document) {
	}

	/**
	 * @return the selected fragment in the windowlet. null if no selection is
	 *         made or if the windowlet does not feature a selection mechanism.
	 */
	public abstract Fragment getHiSelection();

	/**
	 * Exposes getHiSelection().
	 */
	public Object getSelection() {
		return getHiSelection();
	}

	/**
	 * Title of the dialog holding this windowlet; the default title.
	 */
	public String getWindowTitle() {
		return getDefaultTitle();
	}

	public final Element getElement() {
		return element;
	}

	public final ComponentFrame getWindowFrame() {
		if (frameBinding != null && frameBinding instanceof WindowFrameBinding)
			return ((WindowFrameBinding) frameBinding).getWindowFrame();
		else
			return null;
	}

	public final ProjectBrowser getBrowser() {
		return browser;
	}

	public final String getFrameId() {

		ComponentFrame windowFrame = getWindowFrame();

		// Throws until the windowlet is bound to a window frame that has an id.
		if (windowFrame == null || !windowFrame.hasFrameId()) {
			throw new IllegalStateException(
					"Attempt to access windowlet frame id before it is available");
		}

		return (windowFrame == null ? null : windowFrame.getFrameId());
	}

	public String getHelpId() {
		String helpId = element != null ? element.getAttributeValue("help") : null;
		// Falls back to the frame id, which throws when no frame id is available yet.
		return helpId != null ? helpId : getFrameId();
	}

	public final JToolBar getToolBar() {
		return toolBar;
	}

	public final JMenuBar getMenuBar() {
		return menuBar;
	}

	/**
	 * A container with a toolbar on the left, a menubar in the middle and, if
	 * featured, a maximise/restore button on the right. The content panel does
	 * not feature get/setContent methods. It is up to subclasses to access the
	 * menubar, toolbar, etc...
	 */
	public final JComponent getContent2() {
		return contentPanel;
	}

	/**
	 * Updates the frame title and the dialog title, where present, on the GUI thread.
	 */
	final public void setTitle(final String title) {
		if (frameBinding != null) {
			SwingUtils.invokeLater(new Runnable() {
				public void run() {
					frameBinding.setTitle(title);
				}
			});

		}
		if (dialog != null) {
			SwingUtils.invokeLater(new Runnable() {
				public void run() {
					dialog.setTitle(title);
				}
			});
		}
	}

	public final ModelComponent getCurrentModel() {
		return host.getModel();
	}

	public final GoToMenuProvider getGoToProvider() {
		GoToMenuProvider gp = (GoToMenuProvider) providers
				.getProvider(GoToMenuProvider.class);

		if (gp == null)
			throw new IllegalStateException(
					"Windowlet failed to find the GoTo Provider");

		return gp;
	}

	public final PopupContributor getPopupProvider() {
		PopupContributor pp = providers
				.getProvider(PopupContributor.class);

		if (pp == null)
			throw new IllegalStateException(
					"Windowlet failed to find the Popup Provider");

		return pp;
	}

	/**
	 * @return the browser's command of that id, such as "new", or null
	 */
	public MenuEntry getCommand(String id) {
		return browser.getBrowser().getAction(id);
	}

	public final PopupMenuBuilder getProviders() {
		return providers;
	}

	public String getStatusText() {
		return null;
	}

	/**
	 * Shows the status text as the tool tip of the windowlet's view.
	 */
	protected void fireStatusChanged() {
		Component content = getContent();
		if (content instanceof JComponent)
			((JComponent) content).setToolTipText(getStatusText());
	}

	/**
	 * Makes this windowlet the browser's selection source after its selection changed.
	 */
	protected void fireSelectionChanged() {
		registerWithBrowser();
		browser.getSelectionHandler().select(this);
	}

	public JMenu createMenu(String text) {
		JMenu menu = new JMenu();

		getMenuBar().add(menu);
		getMenuBar().setBackground(getToolBar().getBackground());
		menu.setOpaque(false);
		menu.setIcon(new MenuArrowIcon());
		menu.setDisabledIcon(new MenuArrowIcon(Color.LIGHT_GRAY));
		menu.setHorizontalTextPosition(SwingConstants.LEFT);
		menu.setText(text);

		return menu;
	}

	public void refreshFrame() {
		if (frameBinding != null && frameBinding instanceof WindowFrameBinding)
			((WindowFrameBinding) frameBinding).refresh(true);
	}

	/**
	 * All ModelListener callbacks must run on the GUI thread; checkGuiThread enforces this.
	 */
	public final void activate(ModelComponent modelSource) {
		// ensure we are on the main GUI thread
		SwingUtils.checkGuiThread(true);

		refreshContent(modelSource);
	}

	public final void activateWith(ModelComponent newModel, UpdateDetails updateDetails) {
		// ensure we are on the main GUI thread
		SwingUtils.checkGuiThread(true);

		onModelChanged(newModel, updateDetails);
	}

	public final void updateWith(ModelComponent modelSource, UpdateDetails updateDetails) {
		// ensure we are on the main GUI thread
		SwingUtils.checkGuiThread(true);

		onDetailsChanged(modelSource, updateDetails);
	}

	public final void update(ModelComponent newModel) {
		// ensure we are on the main GUI thread
		SwingUtils.checkGuiThread(true);

		// update and reload re-register with the selection handler after loading; activate and the
		// *With calls do not.
		loadContent(newModel);
		registerWithBrowser();
	}

	public final void reload(ModelComponent newModel) {
		// ensure we are on the main GUI thread
		SwingUtils.checkGuiThread(true);

		reloadContent(newModel);
		registerWithBrowser();
	}

	/**
	 * Returns at once, from any thread, when the windowlet is not active; the thread check applies
	 * only to the active one.
	 */
	public final void change(ModelComponent document) {
		// Ignore the change if this windowlet is not active.

		if (!isActiveWindowlet()) {
			return;
		}

		// ensure we are on the main GUI thread
		SwingUtils.checkGuiThread(true);

		onDocumentChanged(document);
		registerWithBrowser();
	}

	/**
	 * Binds the windowlet to its frame. The maximize button is shown only if
	 * the window frame supports it.
	 */
	public final void setFrameBinding(FrameBinding frameBinding) {
		this.frameBinding = frameBinding;

		ComponentFrame wf = getWindowFrame();
		// Hidden unless the bound window frame supports maximizing.
		maximizeButton.setVisible(wf != null && wf.isToggleable());
	}

	/**
	 * Registers this windowlet with the application if it is an application
	 * listener. The identifier is not used.
	 */
	public final void registerListener(String identifier) {
		if (this instanceof ApplicationListener)
			browser.getApplication().getEventBus().addListener((ApplicationListener) this);
	}

	public final void clearFrameBinding(FrameBinding ignore) {
		frameBinding = null;
	}

	private class MaximizeListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			ComponentFrame wf = getWindowFrame();

			// The icon changes only when the frame reports that the toggle took effect.
			if (wf == null || !wf.togglePrioritized()) {
				return;
			}

			setMaximized(wf.isPrioritized());
		}

	}

	public final void setMaximized(boolean maximized) {
		if (maximized) {
			maximizeButton.setIcon(browser.getApplication().getTheme().getIcon(
					"restore.gif"));
			maximizeButton.setToolTipText("Restore");
		} else {
			maximizeButton.setIcon(browser.getApplication().getTheme().getIcon(
					"maximize.gif"));
			maximizeButton.setToolTipText("Maximize");
		}
	}

	/**
	 * Registers this windowlet with the browser's selection handler.
	 */
	public final void registerWithBrowser() {
		browser.getSelectionHandler().addWindowlet(this);
	}

	/**
	 * Unregisters this windowlet from the browser's selection handler.
	 */
	public final void unregisterFromBrowser() {
		browser.getSelectionHandler().removeWindowlet(this);
	}

	/**
	 * Opens the specified element in the browser. The default open index is 1.
	 */
	public final void openModel(Element2 component) {
		// Opens at index 1.
		openModelAt(component, 1);
	}

	public final void openModelAt(Element2 component, int index) {
		if (component != null)
			new ModelOpenTask(component, index).start();
	}

	private class ModelOpenTask extends BackgroundTask {

		final Element2 model;

		final int index;

		ModelOpenTask(Element2 model, int index) {
			this.model = model;
			this.index = index;
		}

		@Override
		protected void execute() {
			// The background task only hands the open on to the GUI thread.
			SwingUtilities.invokeLater(new BackgroundTask() {

				@Override
				protected void execute() {
					browser.getSelectionHandler()
							.openModel(AbstractWindowlet.this, model,
									index);
				}

			});
		}
	}

	public boolean isDialogVisible() {
		if (dialog != null && dialog.isVisible()) {
			return true;
		}
		return false;
	}

	public boolean isActiveWindowlet() {
		try {
			// Active means the browser's current model hub is this windowlet's host. Any exception
			// counts as inactive.
			if (browser.getModelHub() == host) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public void hideDialog() {
		if (isDialogVisible()) {
			dialog.setVisible(false);
		}
	}

	public void showDialog(JFrame owner) {
		// Created once and reused; closing only hides it, so later calls show the same dialog.
		if (dialog == null) {
			dialog = new WindowletDialog(owner);
		}
		dialog.setVisible(true);
	}

	private class WindowletDialog extends JDialog {

		public WindowletDialog(JFrame owner) {
			super(owner, getWindowTitle(), false);
			// The dialog is 40% of the owner's size; for example, a 1000x800 frame gives a 400x320
			// dialog.
			setSize((int) (getOwner().getWidth() * 0.4), (int) (getOwner()
					.getHeight() * 0.4));
			setLocationRelativeTo(getOwner());
			// The default close is disabled, and the listener below hides the dialog instead,
			// keeping it for reuse.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					dialog.setVisible(false);
				}
			});
			getContentPane().setLayout(new BorderLayout());

			getContentPane().add(getToolBar(), BorderLayout.NORTH);
			getContentPane().add(getContent(), BorderLayout.CENTER);
		}

	}
	
	/**
	 * Menu bar that fills itself with a chosen color, white by default, after the normal painting.
	 */
	public class ColoredMenuBar extends JMenuBar{
		Color background=Color.WHITE;
		public void setBackgroundColor(Color background){
			this.background=background;
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d= ((Graphics2D)g);
			g2d.setColor(background);
			// The fill stops one pixel short of the right and bottom edges.
			g2d.fillRect(0,0,getWidth()-1,getHeight()-1);
		}	
	}	

}
