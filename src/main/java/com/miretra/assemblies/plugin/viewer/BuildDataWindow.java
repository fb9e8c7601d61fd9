/*
 * Main frame of the build data viewer. A vertical split holds a DiagramPanel on top and tabs for
 * violations, offenders and actions below. A button bar offers Browse, Refresh and Close.
 * dataDirectory is the shared state: refreshAll copies it into the title and reloads all four
 * panels from it, and Browse replaces it before calling refreshAll. Closing the window or pressing
 * Close ends the JVM.
 */
package com.miretra.assemblies.plugin.viewer;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.Resources;
import com.miretra.widgets.WindowUtils;
import com.miretra.widgets.icons.IconCache;
import com.miretra.widgets.icons.Palette;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * Main Window for the build data viewer
 * 
 */
public class BuildDataWindow extends JFrame {

	/**
	 * Title prefix; the shown title is this text followed by the current directory.
	 */
	private String title;
	
	private String dataDirectory = null;

	private Palette imageLoader = null;

	private DiagramPanel severityBox;
	
	private ViolationsPanel violationsPanel ;
	
	private BuildOffendersPanel offendersPanel ;
	
	private BuildActionsPanel actionsPanel;
	
	/**
	 * The constructor builds, fills and shows the window; any failure, such as a load error during
	 * the first refresh, propagates to the caller.
	 */
	public BuildDataWindow(String title, String window_dir) throws Exception {
		super();

		this.title = title;
		this.dataDirectory = window_dir;
		
		// EXIT_ON_CLOSE would end the process anyway; the listener adds a log line before exiting.
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				HeadwayLogger.info("Closing down ...");
				System.exit(0);
			}
		});

		getContentPane().setLayout(new BorderLayout());

		imageLoader = new IconCache(Resources.getResourcePath("/images/"));

		ImageIcon i = imageLoader.getIcon(
				Branding.getBrand().getSmallLogoPath("java"));

		setIconImage(i.getImage());

		// In a vertical split the "left" component is the top pane and the "right" one the bottom
		// pane.
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		getContentPane().add(splitPane, BorderLayout.CENTER);

		
		//1. build the left panel
		initLeftPanel(splitPane);

		//2. build the multi-tabbed component for our violations, offenders and actions
		initTabs(splitPane);

		// Must follow initLeftPanel and initTabs, because refreshAll uses severityBox and the
		// three panels, which are null until those calls create them.
		refreshAll();

		// 3. Build the bottom button panel
		final JPanel controlPanel = new JPanel(new FlowLayout());

		JButton browseButton = new JButton("Browse", getImageLoader().getIcon(
				"folder.gif"));
		browseButton.setToolTipText("Select a new data directory");

		browseButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				
				JFileChooser f;

				// The chooser opens at the current data directory.
				f = new JFileChooser(dataDirectory);

				f.setDialogTitle("Select data directory");
				f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				int retVal = f.showOpenDialog(BuildDataWindow.this);
				if (retVal == JFileChooser.APPROVE_OPTION) {

					// Only a directory that exists updates dataDirectory and triggers a reload;
					// cancelling or any other result leaves everything as it was.
					if (f.getSelectedFile().isDirectory()) {
						dataDirectory = f.getSelectedFile()
								.getAbsolutePath();
						refreshAll();
					}
				}

				
			}
		});

		browseButton.setMargin(new Insets(2, 2, 2, 2));
		controlPanel.add(browseButton);

		JButton refreshButton = new JButton("Refresh", getImageLoader().getIcon(
				"refresh.gif"));
		refreshButton.setToolTipText("Update diagrams");

		refreshButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				refreshAll();
			}
		});

		refreshButton.setMargin(new Insets(2, 2, 2, 2));
		controlPanel.add(refreshButton);

		JButton closeButton = new JButton("Close", getImageLoader().getIcon(
				"stop.gif"));
		closeButton.setToolTipText("Close this window");

		closeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				System.exit(0);
			}
		});

		closeButton.setMargin(new Insets(2, 2, 2, 2));
		controlPanel.add(closeButton);

		getContentPane().add(controlPanel, BorderLayout.SOUTH);

		// Size is set before centring so WindowUtils.center positions the final frame size.
		setSize(1200, 850);

		WindowUtils.center(this);
		
		// The top pane takes 66% of any extra height when the window is resized.
		splitPane.setResizeWeight(0.66);

		setVisible(true);



	}
	
	/**
	 * Reloads every view from the same directory so they all show one data set; the title changes
	 * first, before any panel loads.
	 */
	private void refreshAll() {
		this.setTitle(this.title + this.dataDirectory);
		this.severityBox.reload(dataDirectory) ;
		this.violationsPanel.refresh(dataDirectory);
		this.offendersPanel.loadOffenders(dataDirectory);
		this.actionsPanel.loadActions(dataDirectory) ;
	}
	
	private void initLeftPanel(JSplitPane mainPanel) {
		severityBox = new DiagramPanel() ;
		mainPanel.setLeftComponent(severityBox) ;
		
	}
	
	
	
	private void initTabs(JSplitPane mainPanel) {
		JTabbedPane contentPanel = new JTabbedPane();
		mainPanel.setRightComponent(contentPanel) ;
		
		violationsPanel = new ViolationsPanel() ;
		contentPanel.addTab("Violations", violationsPanel) ;
		
		offendersPanel = new BuildOffendersPanel() ;
		contentPanel.addTab("XS Offenders", offendersPanel) ;
		
		actionsPanel = new BuildActionsPanel() ;
		contentPanel.addTab("Actions", actionsPanel) ;
		
	}

	/**
	 * Creates the loader only if it is still null; the constructor sets it earlier, so normally
	 * the existing instance is returned.
	 */
	protected Palette getImageLoader() {
		if (imageLoader == null)
			imageLoader = new IconCache(Resources.getResourcePath("/images/"));

		return imageLoader;
	}
}
