/*
 * Opening wizard page. It shows a blue italic welcome heading formatted into an HTML header, the
 * brand logo from the context's icon owner in the center, and a read-only HTML pane of
 * introductory text at the bottom. All text is built from the brand's application name. Nothing is
 * read from or written to the build config.
 */
package com.miretra.tools.build;

import com.miretra.brands.Branding;
import com.miretra.seaview.repository.RepositoryContext;
import com.miretra.widgets.wizard.TextPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.MessageFormat;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.text.html.HTMLEditorKit;

public class WelcomePanel extends TextPage {
	
	 /**
	  * Built when the class is initialized, so the application name is fixed the first time the
	  * class is used.
	  */
	 static final Object welcomeArgs[] = {
			 "<center><i><font color=blue>Welcome to the " + Branding.getBrand().getAppName() + " Build Configuration Wizard</i>"
													};

	 /**
	  * {0} is filled with the single welcome string in welcomeArgs.
	  */
	 public static final MessageFormat welcomeFormat = new MessageFormat(
			    "<html><body><basefont face='Arial'>{0}");


	public WelcomePanel(RepositoryContext con) {
		super(welcomeFormat.format(welcomeArgs), "");

        // The logo comes from the context's owner, not from a separate icon cache.
        add(new JLabel(con.owner.getIcon(Branding.getBrand().getLogoPath())), BorderLayout.CENTER);

		String text=
			"This " + Branding.getBrand().getAppName() + " Build Runner will help you setup a Build configuration file that you can use to perform operations on a " + Branding.getBrand().getAppName() + " " +
			"project repository." +
			"<p>These operations can include publishing a snapshot to a repository, checking architectural constraints, generating reports, breaking the build, etc.</p>" +
			"<p>Using this wizard, you can define the configuration file that the Build will use to perform the operations and generate the checking and reporting outputs.</p>" +
			"<p>The following dialogs will ask you for an existing project repository location and then help you define the operations and parameters that will be built into a configuration file. " +
			"The resulting configuration file can be used with the " + Branding.getBrand().getAppName() + " Build product to perform the operations. " +
			"Press Next to get started!</p>";
		
		JEditorPane editorPane = createEditorPane(text, "HTML_TEXT");
		// In the SOUTH slot of a BorderLayout only the preferred height, 350, is kept; the width
		// stretches to fill the page.
		editorPane.setPreferredSize(new Dimension(800, 350));
		add(editorPane, BorderLayout.SOUTH);
	}

	   private JEditorPane createEditorPane( String text, String type) {
		   
	        JEditorPane editorPane = new JEditorPane();
	        editorPane.setEditable(false);
	          
	        editorPane.setContentType(type);
	        // The HTMLEditorKit set here is what makes setText parse the text as HTML.
	        editorPane.setEditorKit(new HTMLEditorKit());

	        editorPane.setText(text);
	        // Leaves the caret at the start with nothing selected.
	        editorPane.moveCaretPosition(0);
	        editorPane.select(0, 0);
	        
	        return editorPane;
	        
	    }
}
