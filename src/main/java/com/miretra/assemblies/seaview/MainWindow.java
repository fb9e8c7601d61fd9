package com.miretra.assemblies.seaview;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserActions;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ModelHubView;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.ViewPane;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.ComponentFactory;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.frames.FrameFactory;
import com.miretra.widgets.frames.RootView;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.perspective.PerspectiveListener;
import com.miretra.util.settings.Persistable;
import com.miretra.util.xml.XmlException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Element;

/**
 * The main window of the browser, built from the <code>window</code> element of the layout XML:
 * its <code>menubar</code> (menus of <code>item action="id"</code> entries, with the language
 * pack's menus where <code>language-menus</code> stands), its <code>view</code>s, each a
 * perspective with a model hub and the <code>windowlet</code>s made by class name, and the
 * <code>layout</code> that places the views. The view shown is the active one.
 */
public class MainWindow implements ViewPane {

	private final Element element;
	private final BrowserPanel panel;
	private final List views = new ArrayList();
	private final List perspectiveListeners = new ArrayList();
	final RootView holder;
	private Perspective perspective;
	private JTabbedPane tabs;

	/**
	 * Adds itself to the panel as its first child, and builds the views' frames; the hubs and
	 * windowlets are made in open(), once the browser exists.
	 */
	public MainWindow(Element element, BrowserPanel panel, ProjectBrowser browser) throws XmlException {
		this.element = element;
		this.panel = panel;
		panel.addChild(this);

		FrameFactory frames = new FrameFactory();
		for (Iterator it = element.getChildren("view").iterator(); it.hasNext();) {
			View view = new View((Element)it.next());
			views.add(view);
			frames.addComponent(view.id, view);
		}
		Element layout = element.getChild("layout");
		if (layout == null)
			throw new XmlException("<window> has no <layout> element");
		try {
			holder = new RootView(layout, frames);
		} catch (Exception ex) {
			throw new XmlException("Bad <layout>: " + ex.getMessage(), ex);
		}
		tabs = findTabs(holder.getComponent());
		if (tabs != null) {
			tabs.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					View v = (View)getActiveView();
					if (v != null && v.perspective != perspective)
						changePerspective(v.perspective);
				}
			});
		}
		View first = (View)getActiveView();
		perspective = first != null ? first.perspective : null;
	}

	/** @return the title the window element gives, or null */
	public String getTitle() {
		return element.getAttributeValue("title");
	}

	public int getWidth() {
		return Integer.parseInt(element.getAttributeValue("width", "1000"));
	}

	public int getHeight() {
		return Integer.parseInt(element.getAttributeValue("height", "720"));
	}

	/** @return the component showing the views */
	public Component getContent() {
		return holder.getComponent();
	}

	/**
	 * Makes the model hub of each view and its windowlets.
	 */
	public void open(ProjectBrowser browser) {
		for (int i = 0; i < views.size(); i++)
			((View)views.get(i)).open(browser);
	}

	/**
	 * Builds the menu bar, taking the entries from the browser's actions.
	 */
	public JMenuBar createMenuBar(BrowserActions actions, ActionFactory af) {
		JMenuBar bar = new JMenuBar();
		ComponentFactory cf = new ComponentFactory();
		Element menubar = element.getChild("menubar");
		if (menubar == null)
			return bar;
		for (Iterator it = menubar.getChildren().iterator(); it.hasNext();) {
			Element m = (Element)it.next();
			if ("language-menus".equals(m.getName())) {
				panel.getLanguage().getProjectFactory().addMenus(bar, cf, af);
				continue;
			}
			String mnemonic = m.getAttributeValue("mnemonic", " ");
			JMenu menu = cf.addMenu(bar, m.getAttributeValue("name"), mnemonic.charAt(0));
			for (Iterator items = m.getChildren().iterator(); items.hasNext();) {
				Element item = (Element)items.next();
				if ("separator".equals(item.getName())) {
					menu.addSeparator();
					continue;
				}
				MenuEntry entry = actions.getAction(item.getAttributeValue("action"));
				if (entry != null)
					menu.add(entry);
				else
					HeadwayLogger.warning("No action " + item.getAttributeValue("action") + " for the " + menu.getText() + " menu");
			}
		}
		return bar;
	}

	public Perspective getPerspective(String name) {
		for (int i = 0; i < views.size(); i++) {
			View v = (View)views.get(i);
			if (v.perspective.getName().equals(name))
				return v.perspective;
		}
		return null;
	}

	/** Shows the view of the perspective. */
	public void setPerspective(Perspective p) {
		for (int i = 0; i < views.size(); i++) {
			View v = (View)views.get(i);
			if (v.perspective == p) {
				if (tabs != null && tabs.indexOfComponent(v) >= 0)
					tabs.setSelectedComponent(v);
				changePerspective(p);
			}
		}
	}

	public void addPerspectiveListener(PerspectiveListener listener) {
		perspectiveListeners.add(listener);
	}

	private void changePerspective(Perspective p) {
		Perspective old = perspective;
		if (old == p)
			return;
		perspective = p;
		for (int i = 0; i < perspectiveListeners.size(); i++)
			((PerspectiveListener)perspectiveListeners.get(i)).perspectiveChanged(old, p);
	}

	/** @return the first windowlet of that type in the views, or null */
	public Object findWindowlet(Class type) {
		for (int i = 0; i < views.size(); i++) {
			ModelHub hub = ((View)views.get(i)).getModelHub();
			for (int j = 0; hub != null && j < hub.getViews().size(); j++)
				if (type.isInstance(hub.getViews().get(j)))
					return hub.getViews().get(j);
		}
		return null;
	}

	/** @return the view shown: the selected tab, or the only view */
	public Object getActiveView() {
		if (tabs != null && tabs.getSelectedComponent() instanceof View)
			return tabs.getSelectedComponent();
		return views.isEmpty() ? null : views.get(0);
	}

	private static JTabbedPane findTabs(Component c) {
		if (c instanceof JTabbedPane)
			return (JTabbedPane)c;
		if (c instanceof Container) {
			Component[] children = ((Container)c).getComponents();
			for (int i = 0; i < children.length; i++) {
				JTabbedPane t = findTabs(children[i]);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * One view of the window: a perspective with a model hub and its windowlets, one above the
	 * other.
	 */
	private class View extends JPanel implements ModelHubView {

		final String id;
		final Perspective perspective;
		final Element element;
		private ModelHub hub;

		View(Element element) {
			super(new BorderLayout());
			this.element = element;
			this.id = element.getAttributeValue("id");
			this.perspective = new Perspective(element.getAttributeValue("perspective", id));
			setName(id);
		}

		void open(ProjectBrowser browser) {
			hub = new ModelHub(browser, null);
			// the windowlets one above the other, sharing the height by their weights (1 by default)
			JPanel stack = new JPanel(new java.awt.GridBagLayout());
			java.awt.GridBagConstraints place = new java.awt.GridBagConstraints();
			place.gridx = 0;
			place.fill = java.awt.GridBagConstraints.BOTH;
			place.weightx = 1;
			for (Iterator it = element.getChildren("windowlet").iterator(); it.hasNext();) {
				Element w = (Element)it.next();
				place.weighty = Double.parseDouble(w.getAttributeValue("weight", "1"));
				stack.add(createWindowlet(w), place);
			}
			if (stack.getComponentCount() == 0)
				stack.add(new JLabel("<html><center>" + element.getAttributeValue("name", id) + "<br>" + panel.getLanguage().getEmptyMessage(), SwingConstants.CENTER));
			add(stack, BorderLayout.CENTER);
		}

		/**
		 * Makes the windowlet of the element's class name with the hub and the element (an item
		 * list with the browser alone) and shows its content, below its tool and menu bar where it
		 * has them; or a label saying that it is not there.
		 */
		private Component createWindowlet(Element e) {
			String className = e.getAttributeValue("classname");
			try {
				Class c = Class.forName(className);
				Object w;
				try {
					w = c.getConstructor(new Class[] { ModelHub.class, Element.class }).newInstance(new Object[] { hub, e });
				} catch (NoSuchMethodException ex) {
					// the item lists are made for the browser alone
					w = c.getConstructor(new Class[] { ProjectBrowser.class }).newInstance(new Object[] { hub.getBrowser() });
				}
				// a windowlet that keeps its view settings has them restored now and saved on exit
				if (w instanceof Persistable)
					hub.getBrowser().getApplication().getPersistenceManager().addPersistable((Persistable)w);
				Component content = (Component)c.getMethod("getContent", new Class[0]).invoke(w, new Object[0]);
				try {
					// a windowlet's tool and menu bar go above its content
					Component bars = (Component)c.getMethod("getContent2", new Class[0]).invoke(w, new Object[0]);
					JPanel p = new JPanel(new BorderLayout());
					p.add(bars, BorderLayout.NORTH);
					p.add(content, BorderLayout.CENTER);
					return p;
				} catch (NoSuchMethodException ex) {
					return content;
				}
			} catch (Throwable ex) {
				HeadwayLogger.warning("Windowlet " + className + " is not available: " + ex);
				return new JLabel(className + " is not available", SwingConstants.CENTER);
			}
		}

		public ModelHub getModelHub() {
			return hub;
		}
	}
}
