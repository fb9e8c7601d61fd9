/*
 * A fixed page with the given title and description. It starts complete, loads nothing, reports no
 * error and always passes validation.
 */
package com.miretra.widgets.wizard;

public class TextPage extends WizardPage {

	private final String title, description;
	
	public TextPage(String title, String description) {
		super(true);
		this.title=title;
		this.description=description;
	}
	

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void loadData(Object payload) {
	}

	public String getError() {
		return null;
	}

	public boolean validate(Object userData) {
		return true;
	}

}
