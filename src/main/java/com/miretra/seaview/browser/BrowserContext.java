package com.miretra.seaview.browser;

import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.history.ActionSequence;
import com.miretra.foundation.restructuring.history.RestructureSets;
import com.miretra.util.options.Options;
import com.miretra.widgets.app.ApplicationContext;

import javax.swing.JFrame;

/**
 * What the code map's actions work with: the browser, its model, the frame for their dialogs and
 * the {@link Restructurer} that applies their changes to the model.
 */
public class BrowserContext {

	private final ProjectBrowser browser;
	private Restructurer restructurer;
	private Element2 currentElement;

	public BrowserContext(ProjectBrowser browser) {
		this.browser = browser;
	}

	public ProjectBrowser getProjectBrowser() {
		return browser;
	}

	public ApplicationContext getApplication() {
		return browser.getApplication();
	}

	/** @return the main window, the owner of the actions' dialogs */
	public JFrame getFrame() {
		return getApplication().getFrame();
	}

	/** @return the options the "Do not show again" prompts are kept in */
	public Options getPreferences() {
		Options options = getApplication().getOptions();
		if (options == null) {
			options = new Options();
			getApplication().setOptions(options);
		}
		return options;
	}

	/** @return the model component the code map shows, or null */
	public ModelComponent getModel() {
		return browser.getModelHub() == null ? null : browser.getModelHub().getModel();
	}

	/**
	 * @return the separator of qualified names in the model the code map shows: its layering's,
	 *         which its cells' patterns and its export use
	 */
	public char getSeparator() {
		return getLayeringModel().getSeparator();
	}

	/**
	 * @return the element last navigated to, else the model's root
	 */
	public Element2 getCurrentElement() {
		if (currentElement != null || getModel() == null)
			return currentElement;
		return getModel().root;
	}

	public void setCurrentElement(Element2 element) {
		this.currentElement = element;
	}

	/** @return the layering the code map shows: the code map browser's */
	public LayeringSystem getLayeringModel() {
		return browser.getCodemapBrowser().getLayering();
	}

	/**
	 * @return the restructurer of the model shown, made again when the model changed; null
	 *         without a model
	 */
	public Restructurer getRestructuring() {
		ModelComponent model = getModel();
		if (model == null)
			return null;
		if (restructurer == null || restructurer.getModel() != model) {
			RestructureSets sets = browser.getCodemapHolder().getRestructureSets();
			if (sets == null)
				sets = new RestructureSets();
			ActionSequence set = sets.getCurrentSet();
			if (set == null)
				set = sets.getSelectedSet() != null ? sets.getSelectedSet() : sets.createDefaultSet();
			restructurer = new Restructurer(model, set);
		}
		return restructurer;
	}
}
