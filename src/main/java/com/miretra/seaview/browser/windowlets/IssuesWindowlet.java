/*
 * Supplies the title, count and dialog for a model's parse issues, shown through
 * ItemListWindowlet. The count is the size of the model's issue list, and the dialog wraps the
 * same issues in an IssueCollection inside an IssuesPanel.
 */
package com.miretra.seaview.browser.windowlets;

import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.util.IssueCollection;
import com.miretra.widgets.renderers.IssuesPanel;

import javax.swing.JDialog;

public class IssuesWindowlet extends ItemListWindowlet {

	public IssuesWindowlet(ProjectBrowser browser) {
		super(browser);
	}

	@Override
	public String getTitle() {
		return "Issues";
	}

	@Override
	public int countItems(XbModel issues) {
		// Reads the model passed in rather than the browser's settings, so the count follows
		// whichever model the caller supplies.
		return issues.getIssues().size();
	}

	@Override
	protected void showDialog(XbModel issues) {

		IssuesPanel issuesPanel = new IssuesPanel(
				"<html>Some issues were encountered during the parse operation that may affect the integrity of the displayed model.<br>The issues are grouped by category. Select a category in the combo to view the issues belong to that category. See the description field for a brief explanation of the nature of the selected category.");
		issuesPanel.setIssues(new IssueCollection(issues.getIssues()));

		JDialog dlg = new JDialog(browser.getApplication().getFrame()
						, "Issues", true);
		dlg.setContentPane(issuesPanel);
		// The modal dialog has a fixed size of 500 by 500 and blocks until it is closed.
		dlg.setSize(500, 500);
		dlg.setLocationRelativeTo(browser.getApplication().getFrame());
		dlg.setVisible(true);

	}

}
