/*
 * Builds and shows the start dialog of the build setup tool. The dialog has a File menu with New,
 * Open and Exit actions, the brand logo across the top, and an HTML introduction on the left. main
 * creates the dialog on the Swing event thread, after look and feel and window utilities are set
 * up. A second copy of the logo goes into a right-hand label that both New and Open receive;
 * NewAction passes it to each wizard dialog it opens, which shows it at the right of its header.
 * Closing the dialog disposes it, while Exit ends the whole process.
 */
package com.miretra.tools.build;

import com.miretra.brands.Branding;
import com.miretra.widgets.WindowUtils;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class BuildHelper {
	private JMenuBar menuBar = new JMenuBar();
	/**
	 * An icon cache rooted at the /images/ resource path; it loads both copies of the brand logo.
	 */
	com.miretra.widgets.icons.Palette imageLoader;
	 
	public BuildHelper() {
		imageLoader = new com.miretra.widgets.icons.IconCache(com.miretra.util.Resources.getResourcePath("/images/"));
		JDialog wizBuildProject = new JDialog();
		wizBuildProject.setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);
		JLabel label = new JLabel(imageLoader.getIcon(Branding.getBrand().getLogoPath()));
		
		// Two labels are needed because a Swing component can sit in only one container at a time:
		// one stays in this dialog and the other is handed to the actions.
		JLabel rightLabel = new JLabel(imageLoader.getIcon(Branding.getBrand().getLogoPath()));
		// Border insets in order top, left, bottom, right: 0, 32, 36 and 16 pixels of padding
		// around the handed-on logo.
		EmptyBorder empty = new EmptyBorder(0,32,36,16);
		rightLabel.setBorder(empty);

		JMenuItem newSegFileItem = new JMenuItem(new NewAction(rightLabel));
		mnFile.add(newSegFileItem);
		JMenuItem openSegFileItem = new JMenuItem(new OpenConfigurationAction(wizBuildProject,rightLabel));
		mnFile.add(openSegFileItem);
		JMenuItem mntmExit = new JMenuItem(new ExitAction());
		mnFile.add(mntmExit);

		wizBuildProject.setSize(1000,500);
		
		WindowUtils.center(wizBuildProject);
		
		wizBuildProject.setTitle(Branding.getBrand().getAppName() + " Build Setup");

		JLabel leftText = new JLabel("<html><font size = 4><p>This app lets you easily create or edit " + Branding.getBrand().getAppName() + " Build or Build-check operations. </p><br><br>" +
		"<p>If you need a new Build operation setup, use File->New.<br>" +
		"If you want to edit an existing Build operation set, use File->Open.</p>" +
				"" +
				"<br><br><font size = 3>The " + Branding.getBrand().getAppName() + " Build provides a powerful set of operations, that integrates easily with almost any continuous integration environment. Use Build to:" +
				
				"<ul>" +
				"<li>Break the build on violations to the defined architecture</li>" +
				"<li>Break the build on exceeding user defined structural thresholds</li>" +
				"<li>Referred to affectionately as the KALOI principle ('Keep A Lid On It') </li>" +
				"<li>Based on Structure101's powerful but simple ('XS') measurement framework </li> "+
				"<li>No matter how bad (or good) things are with your codebase, make sure it doesn't degrade over time</li> "+
				"<li>Better still actively use the KALOI principle to gradually improve your codebase as you move from one iteration to the next</li>" +
				"<li>Automatically create customizable, detailed or summary reports with data on the size, composition, structure, complexity and architectural integrity of each build</li>" +
				"</ul>"
				);

		EmptyBorder textBorder = new EmptyBorder(0,30,30,30);
		leftText.setBorder(textBorder);
		wizBuildProject.add(label,BorderLayout.NORTH);
		wizBuildProject.add(leftText,BorderLayout.WEST);
		wizBuildProject.setVisible(true);
		// With DISPOSE_ON_CLOSE, closing the window releases the dialog rather than just hiding
		// it, so the process can end once no window remains.
		wizBuildProject.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	}
	
	public static void main(String[] args) {		
		// Swing components must be built on the event dispatch thread, which is why construction
		// is queued through invokeLater rather than run on the main thread.
		SwingUtilities.invokeLater(new Runnable() {

			
			@Override
			public void run() {
				WindowUtils.setupLookAndFeel();
				WindowUtils.initialize();
				
				
				new BuildHelper();
			}});
		
	
	}

}
