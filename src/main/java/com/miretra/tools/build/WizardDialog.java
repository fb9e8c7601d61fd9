/*
 * A numbered, modal step sequence that shows a given label at the right of its header and disposes
 * itself whenever it is hidden. Page titles read "Step n/total - title"; for example, the third of
 * five pages gives "Step 3/5 - General".
 */
package com.miretra.tools.build;

import com.miretra.widgets.wizard.StepSequence;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class WizardDialog extends StepSequence {
	
	public WizardDialog(Component parent, List pages, javax.swing.JLabel rightLabel) {
		
		super(parent, pages);
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		header.add(rightLabel,BorderLayout.EAST);	
		setNumbered(true);
		setModal(true);
	}
	
	@Override
	public void setVisible(boolean visible ) {
		super.setVisible(visible);
		if (!visible) {
			dispose();
		} 
	}
	
	@Override
	protected String getPageTitle(WizardPage page) {
		if (isNumbered()) {
			// The number comes from the current page's position, while the title comes from the
			// page passed in.
			int n = steps.indexOf(getCurrentPage());
			return "Step " 
			+ (n + 1) 
			+ "/" 
			+ (steps.size())
			+ " - "
			+ page.getTitle()
			;
		} else {
			return page.getTitle();
		}
	}

}
