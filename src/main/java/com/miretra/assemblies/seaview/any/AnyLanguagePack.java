/*
 * Connects the application to "flavors" kept in one directory on disk. loadFlavors reads that
 * directory with license settings and builds both the flavor list and the icon cache that
 * createIcon and getCellIcon draw from. The directory comes from setFlavorsDirAndLoad or from the
 * restored "g" options section. findOrInstallFlavor resolves a data file to an installed flavor
 * and, when none matches, downloads it from the file's site and reloads. When no usable directory
 * exists, customSetupRequired reports it and WelcomeWizard asks for a location before offering the
 * install page.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.assemblies.seaview.SeaviewException;
import com.miretra.assemblies.seaview.SeaviewModuleBase;
import com.miretra.assemblies.seaview.export.ReportExporter;
import com.miretra.brands.Branding;
import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorException2;
import com.miretra.flavor.FlavorInfo;
import com.miretra.flavor.FlavorList;
import com.miretra.flavor.FlavorLoader;
import com.miretra.flavor.FlavorRegistry;
import com.miretra.flavor.VirtualType;
import com.miretra.flavor.metrics.CodemapView;
import com.miretra.flavor.metrics.MetricNode;
import com.miretra.flavor.metrics.Metrics;
import com.miretra.flavor.metrics.MetricsRoot;
import com.miretra.flavor.metrics.ModuleView;
import com.miretra.runner.NodeXBHandler;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.metrics.MetricFactory;
import com.miretra.foundation.metrics.StructuralMetric;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.NodeTest;
import com.miretra.foundation.model.ScopeFactory;
import com.miretra.foundation.model.Selector;
import com.miretra.foundation.model.ViewBuilder;
import com.miretra.foundation.selector.AnyOfFilter;
import com.miretra.foundation.xb.XBHandler;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Offenders;
import com.miretra.seaview.ProjectOpener;
import com.miretra.seaview.metrics.analysis.MetricOffenders;
import com.miretra.seaview.pages.PageSupport;
import com.miretra.util.Resources;
import com.miretra.util.options.Options;
import com.miretra.util.job.Job;
import com.miretra.util.job.ProgressJob;
import com.miretra.util.license.License;
import com.miretra.util.license.LicenseSettings;
import com.miretra.util.recent.RecentList;
import com.miretra.util.pattern.Rule;
import com.miretra.widgets.icons.IconCache;
import com.miretra.widgets.wizard.SinglePageDialog;
import com.miretra.widgets.wizard.WizardDialog;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

public class AnyLanguagePack extends SeaviewModuleBase implements PageSupport, FlavorRegistry {

	/**
	 * The project factory and the transformation context both get this pack, so they can reach its
	 * flavors and icons.
	 */
	final AnyProjectFactory projectFactory = new AnyProjectFactory(this);

	final AnyFlavorContext transformations = new AnyFlavorContext(this);

	private final ViewBuilder[] viewBuilders = new ViewBuilder[] { new CodemapView() };

	/**
	 * Accepts a node when the module filter or the byte filter of MetricsRoot accepts it.
	 */
	public static final Selector collaborationSlicer = new AnyOfFilter(new NodeTest[] { MetricsRoot.getInstance().moduleFilter, MetricsRoot.byteFilter });

	// Add filter for byte node
	public static final Selector codemapSlicer = new AnyOfFilter(new NodeTest[] { MetricsRoot.getInstance().moduleFilter, MetricsRoot.getInstance().memberFilter,
			MetricsRoot.byteFilter });

	private final Dicer[] dicers = new Dicer[] { new ModuleView() };

	/** Dir where all flavors are stored */
	protected File flavorsDir;

	/**
	 * Registered with the application's persistence manager in onControllerSet, so its entries are
	 * kept by that manager.
	 */
	protected RecentList recentRepositories = new RecentFlavorRepos(10);

	/**
	 * Built only in loadFlavors when flavorsDir is set and reset to null otherwise; createIcon and
	 * getCellIcon read from it.
	 */
	private IconCache iconRepository = null;

	private FlavorList flavors = null;

	private String defaultFlavor = null;

	/**
	 * Registers the recent list only when a controller exists, then loads flavors with the license
	 * settings stored in the application.
	 */
	@Override
	protected void onControllerSet() {
		if (controller != null) {
			controller.getApplication().getPersistenceManager().addPersistable(recentRepositories);
		}

		loadFlavors(null);
	}

	protected void setFlavorsDir(File flavorsDir) throws Exception {
		this.setFlavorsDirAndLoad(flavorsDir, null);
	}

	protected void setFlavorsDirAndLoad(File flavorsDir, LicenseSettings licenseSet) throws Exception {

		// A null, missing or non-directory path is refused before any field changes, so a bad call
		// leaves the previous directory in place.
		if (flavorsDir == null || !flavorsDir.exists() || !flavorsDir.isDirectory())
			throw new IllegalStateException((flavorsDir == null ? "Flavor directory is null."
					: "Flavor directory  does not exist, or is not a directory."));

		// The field must be set first because loadFlavors reads flavorsDir, not a parameter.
		this.flavorsDir = flavorsDir;

		this.loadFlavors(licenseSet);
	}

	/**
	 * A null licenseSet falls back to the controller's "licenses" property, and having no settings
	 * at all throws SeaviewException. A failed load is only logged and leaves flavors null, which
	 * getFlavors turns into an empty list. The icon cache is still rebuilt from the directory in
	 * that case.
	 */
	public void loadFlavors(LicenseSettings licenseSet) {
		LicenseSettings tmpLicenseSet = licenseSet;
		if (null == licenseSet && null != this.controller)
			tmpLicenseSet = (LicenseSettings) this.controller.getApplication().getProperty((Object) "licenses");

		if (null == tmpLicenseSet) {
			throw new SeaviewException("Cannot find licenseSpace ... please verify you have valid licenses.");
		}

		if (flavorsDir != null) {
			HeadwayLogger.info(" Flavor pool directory is " + flavorsDir.getAbsolutePath());
			try {
				this.flavors = new FlavorLoader(flavorsDir, tmpLicenseSet); 
			}
			catch (Exception e) {
				// Loading flavors failed
				HeadwayLogger.info("Loading flavors failed: " + e.toString());
				this.flavors = null;
			}

			iconRepository = new IconCache(Resources.create(flavorsDir));
		}
		else {
			this.flavors = null;
			iconRepository = null;
		}
	}

	@Override
	public String[] getAddEntityStrings() {
		return new String[] { "Module", "gen/module.gif", "Modules" };
	}

	@Override
	public boolean canPersistOffenders() {
		return true;
	}

	@Override
	public String flattenToEntityActionName() {
		return "Flattened to modules";
	}

	@Override
	public String flattenToLeafFolderActionName() {
		return "Flattened to leaf modules";
	}

	@Override
	public Offenders getOffenders(ModelComponent root, Metric metric) throws Exception {
		// Offenders are built only for a non-null root and a metric whose source is a
		// StructuralMetric; any other case yields null.
		if (metric != null && root != null && metric.getSource() instanceof StructuralMetric) {

			return new MetricOffenders(metric, root);
		}
		else
			return null;
	}

	/**
	 * Return the `standard' `pattern lib' key for given language/pattern.
	 */
	@Override
	public Object newKeyForTypeAndPattern(String language, Element2 pattern, String apiIdInUse, boolean enableForAllThreads) {
		// The key is the language and the API id joined by a dot, so "java" and "a1" give
		// "java.a1"; the pattern and the thread flag play no part.
		return language + "." + apiIdInUse;
	}

	@Override
	public boolean customSetupRequired() {
		// True while the directory is unset, missing or not a directory, the same test
		// hasFlavorsDir applies.
		return this.flavorsDir == null || !this.flavorsDir.exists() || !this.flavorsDir.isDirectory();
	}

	@Override
	public void performCustomSetup() {
		new WelcomeWizard(this.controller.getApplication().getFrame()).showWizard();
	}

	private boolean hasFlavorsDir() {
		if (flavorsDir == null || !flavorsDir.exists() || !flavorsDir.isDirectory())
			return false;
		else
			return true;
	}

	public void showInstallDialog(boolean uninstallMode) {
		// Without a usable directory the user gets an error message instead of the install panel.
		if (!hasFlavorsDir())
			JOptionPane.showMessageDialog(getController().getApplication().getFrame(), "Expected flavor home not found.", "Install", JOptionPane.ERROR_MESSAGE);
		else
			new InstallFlavorsDialog(this.controller.getApplication().getFrame(), new FlavorInstallPanel(this, uninstallMode, null)).show((Object) null);
	}

	/**
	 * Checks if there are updates from the first site in the recentList.
	 */
	public String checkForUpdates() throws Exception {
		// Only the first recorded entry is asked, cast to FlavorSite, and it is given the current
		// flavor list to compare with.
		if (this.recentRepositories.getFirst() != null)
			return ((FlavorSite) this.recentRepositories.getFirst()).checkForUpdates(getFlavors());
		else
			return "There are no flavor-repositorys recorded to check against.";

	}

	@Override
	public void save(Options set) {
		// Stores the absolute directory path under "flavorsDir" in section "g"; with no directory
		// nothing is written.
		Options section = set.getSection("g");
		if (this.flavorsDir != null)
			section.put("flavorsDir", this.flavorsDir.getAbsolutePath());
	}

	@Override
	public void restore(Options set) {
		// Sets the field only and does not reload flavors; a missing key clears the directory.
		String edir = set.getSection("g").get("flavorsDir");
		this.flavorsDir = edir != null ? new File(edir) : null;
	}

	public RecentList getRecentRepositories() {
		return this.recentRepositories;
	}

	@Override
	public Dicer[] getDicers() {
		return dicers;
	}

	public File getFlavorsDir() {
		return flavorsDir;
	}

	public String getDisplayName() {
		return "Generic";
	}

	@Override
	public String getDisplayName(String module) {
		return module;
	}

	@Override
	public String getDisplayName(String lang, String mod) {
		return lang + " " + mod;
	}

	public String getSymbolicName() {
		return "gen";
	}

	@Override
	public String getStatus() {
		return null;
	}

	/**
	 * Replaces a null list with an empty FlavorList once, so callers never get null.
	 */
	public FlavorList getFlavors() {
		if (flavors == null) {
			// lets at least have an empty list
			flavors = new FlavorList();
		}
		return flavors;
	}

	public ViewBuilder[] getViewBuilders() {
		return viewBuilders;
	}

	public ViewBuilder getCodemapViewBuilder() {
		// Index 0 is the CodemapView, the only builder in the array.
		return viewBuilders[0];
	}

	public ProjectOpener getProjectFactory() {
		return projectFactory;
	}

	/*
	 * Return an instance of current Collaboration slicer
	 */
	public Selector getCollaborationSlicer() {
		return collaborationSlicer;
	}

	/**
	 * Return an instance of current codemap slicer
	 */
	@Override
	public Selector getCodemapSlicer() {
		return codemapSlicer;
	}

	public MetricFactory getMetricFactory() {
		return Metrics.getInstance();
	}

	public ScopeFactory getScopeFactory() {
		return MetricsRoot.getInstance();
	}

	@Override
	public Rule getTransformationsFactory() {
		return transformations;
	}

	/**
	 * Returns null when the node has no icon. For a MetricNode with showModuleIcon set whose item
	 * type is not a module, the theme's general module icon wins. Otherwise the item type's icon
	 * name is used. With no name yet, other nodes use the flavor's folder type name plus ".gif",
	 * and a MetricNode looks up its kind as an entity type. The result is loaded from the icon
	 * cache as the flavor directory name, "/", then the icon name, so directory "abc" and name
	 * "m.gif" give "abc/m.gif".
	 */
	@Override
	protected ImageIcon createIcon(Element2 node, boolean larger) {
		if (!node.hasIcon())
			return null;

		Flavor flavor = FlavorLoader.flavorOf(node);
		String iname = null;

		if (node instanceof MetricNode) {
			// Put a general module instead of the default
			MetricNode mnode = (MetricNode) node;
			if (showModuleIcon && !mnode.getElement().node.itemType.isModule) {
				return this.getController().getApplication().getTheme().getIcon("gen/module_general.gif");
			}
			// generate icon based on module type
			iname = mnode.getElement().node.itemType.getIcon();
		}

		if (null == iname) {
			if (!(node instanceof MetricNode)) {
				iname = flavor.getFolderTypeName() + ".gif";
			}
			else {
				String nodeType = node.getKind();

				VirtualType entity = flavor.getEntityType(nodeType);

				// Don't display complex icons if the type is not a module
				if (entity != null && !entity.isModule && showModuleIcon) {
					return this.getController().getApplication().getTheme().getIcon("gen/module_general.gif");
				}
				iname = entity != null ? entity.getIcon() : nodeType + ".gif";
			}
		}

		String path = flavor.getDirName() + "/" + iname;
		return iconRepository.getIcon(path);
	}

	public ImageIcon getCellIcon(String type) {
		// support for "Tangle" and "Cluster" icon for sub-graphs
		if ("Tangle".toLowerCase().equals(type) || "Tangle-Amber".toLowerCase().equals(type) || "Cluster".toLowerCase().equals(type)
				|| "OrphanGroup".toLowerCase().equals(type) || "Orphan".toLowerCase().equals(type))
			return this.getController().getApplication().getTheme().getIcon(type + ".gif");

		return transformations.getIcon(type, iconRepository);
	}

	/**
	 * Sets the default flavor.
	 */
	public void setDefaultFlavor(String ext) {
		this.defaultFlavor = ext;
	}

	@Override
	public XBHandler getXBReaderWriter() {
		// A new handler is built on each call from the current flavor list and the default flavor
		// last set.
		return new NodeXBHandler(getFlavors(), this.defaultFlavor);
	}

	@Override
	public LayeringModel getPatternProvider() {
		return transformations;
	}

	@Override
	public String[] getAdditionalFilePicker() {
		return new String[] { "xml", "xml data file" };
	}

	// Customised about box
	private JPanel aboutPanel = new JPanel(new BorderLayout());

	/**
	 * Returns the same panel at once and fills it later. A new thread builds the HTML for every
	 * loaded flavor, and the pane is added on the Swing event thread through invokeLater, where
	 * the wait cursor is also reset.
	 */
	@Override
	public JPanel getCustomisedAboutBox() {

		aboutPanel.setBackground(Color.WHITE);
		Runnable llwRunnable = new Runnable() {
			public void run() {
				aboutPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				final StringBuffer buf = new StringBuffer();
				buf.append("<html>");
				buf.append("<p>");

				for (int i = 0; i < getFlavors().getFlavorCount(); i++) {

					String expired = "";
					String licenseFile = "";
					Flavor flavor = getFlavors().getFlavor(i);

					try {

						// A missing vendor is shown as a blank before the name and version.
						buf.append("<h2>" + (flavor.getVendor() != null ? flavor.getVendor() : " ") + " " + flavor.getName() + " " + flavor.getVersion() + "</h2>");

						License license = flavor.getLicense();

						expired = "Expires: " + license.getExpiryText();

						HeadwayLogger.info("expires " + expired);

						licenseFile = flavor.getLicenseInfo();

						// Sort out if there is no expiry date and license file
						if (licenseFile == null)
							licenseFile = "None";

						// A license with no expiry text is reported as "Expires: None" instead of
						// "Expires: null".
						if (license.getExpiryText() == null) {
							expired = "Expires: None";
						}

					}
					catch (FlavorException2 fe) {

						// A FlavorException2 adds its own message to the expiry line. Any other
						// failure only logs, and in both cases the flavor's block is still written
						// with whatever was gathered.
						expired = "Sorry license is Expired. " + fe.getMessage();
						HeadwayLogger.info("Catch : " + flavor.getName() + "  " + fe.toString());

					}
					catch (Exception e) {

						expired = "Sorry license is expired";
						HeadwayLogger.info("Catch : " + flavor.getName() + "  " + e.toString());
					}

					buf.append(expired);
					buf.append("<br><b>License file:</b>" + licenseFile);
					buf.append("<br><b>Install dir:</b> " + flavor.getHome());
					buf.append("</p>");
					buf.append("<br>");
				}

				buf.append("</html>");

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						aboutPanel.add(buildHtmlPane(buf.toString()), BorderLayout.CENTER);
						aboutPanel.revalidate();
						aboutPanel.setCursor(Cursor.getDefaultCursor());
					}
				});
			}
		};
		new Thread(llwRunnable).start();

		return aboutPanel;
	}

	private JEditorPane buildHtmlPane(String html) {
		JEditorPane htmlPane = new JEditorPane();
		htmlPane.setEditable(false);
		htmlPane.setContentType("text/html");
		htmlPane.setEditorKit(new HTMLEditorKit());
		htmlPane.setText(html);
		// Puts the caret at the start with no selection.
		htmlPane.moveCaretPosition(0);
		htmlPane.select(0, 0);
		return htmlPane;
	}

	/**
	 * Requires a path to an existing, non-empty file whose parsed flavor info has a name. An
	 * installed match is returned at once. Otherwise the flavor is looked up by name in the
	 * repository at the info's site, downloaded into the flavors directory, and the list is
	 * reloaded. The final lookup runs against the reloaded list and returns null if nothing there
	 * matches.
	 */
	public Flavor findOrInstallFlavor(String fileName, Job job) throws Exception {
		if (fileName == null)
			throw new Exception("Expected data file not set. Flavor cannot be determined.");

		File dataFile = new File(fileName);
		if (!dataFile.exists() || dataFile.length() == 0)
			throw new Exception("Expected data file \"" + dataFile.getAbsolutePath() + "\" not found. Flavor cannot be determined.");
		FlavorInfo fInfo = FlavorInfo.parse(fileName);

		if (fInfo == null || fInfo.name == null)
			throw new Exception("Could not determine flavor in \"" + dataFile.getAbsolutePath() + "\".");

		Flavor extantInstall = this.getFlavors().findFlavorFor(fInfo);

		if (extantInstall != null)
			return extantInstall;
		else {
			// If here installation is required
			if (fInfo.name == null)
				throw new Exception("Flavor in \"" + dataFile.getAbsolutePath() + "\" has no name attribute.");

			if (fInfo.site == null)
				throw new Exception("Flavor in \"" + dataFile.getAbsolutePath() + "\" has no site attribute.");

			// The progress job is given 6 steps, and one step is reported after each stage of
			// opening, finding, downloading and reloading.
			ProgressJob pjob = new ProgressJob(job, "Installing flavor " + fInfo.name, 6);
			job.fireProgressStart(pjob);

			FlavorSite site = new FlavorSite(fInfo.site, null);
			job.fireProgress(pjob, true);
			FlavorRepository repo = site.openRepository();
			job.fireProgress(pjob, true);
			FlavorRepository.AvailableFlavor af = repo.findByName(fInfo.name);
			job.fireProgress(pjob, true);
			af.downloadTo(getFlavorsDir());
			job.fireProgress(pjob, true);
			// A null argument makes loadFlavors use the application's stored license settings
			// again.
			loadFlavors(null); // reload ...
			job.fireProgress(pjob, true);
			job.fireProgressEnd(pjob);
		}

		return getFlavors().findFlavorFor(fInfo);
	}

	@Override
	public List getLevelInfo() {
		// Levels come from the transformation context's current flavor, or null when it has none.
		if (transformations != null && transformations.getFlavor() != null) {
			return transformations.getFlavor().getLevels();
		}
		else
			return null;
	}

	@Override
	public boolean generateViolationData(ModelComponent root, List violations, String separator, String htmlh, String htmlc, String htmle, String htmlBold,
			String htmlTableHead, String htmlTableData) {
		return ReportExporter.writeViolations(violations, new File(separator), htmlc, htmlBold);
	}

	@Override
	public String getNativeIcon() {

		return "gen/folder.gif";

	}

	/**
	 * Single-page dialog titled "Install flavors" that wraps the given install page.
	 */
	private class InstallFlavorsDialog extends SinglePageDialog {

		public InstallFlavorsDialog(JFrame owner, WizardPage panel) {
			super(owner, panel, false);
			setTitle("Install flavors");

		}

		@Override
		public void setVisible(boolean b) {
			super.setVisible(b);
		}

	}

	/**
	 * Two pages, each made on first request and reused: a location page to pick the flavors
	 * directory, then the install page.
	 */
	private class WelcomeWizard extends WizardDialog {

		private FlavorHomePanel locationPanel = null;

		private FlavorInstallPanel installPanel = null;

		public WelcomeWizard(Component owner) {
			super(owner, true);
			this.setTitle("Welcome to " + Branding.getBrand().getAppName());
		}

		@Override
		protected WizardPage firstPage() {
			if (this.locationPanel == null) {
				this.locationPanel = new FlavorHomePanel(AnyLanguagePack.this);
				this.locationPanel.loadData(flavorsDir);
			}
			return this.locationPanel;
		}

		@Override
		protected WizardPage nextPage() {
			// Going past the location page is allowed only from that page or once a valid
			// directory exists.
			if (this.getCurrentPage() != this.locationPanel && !hasFlavorsDir())
				throw new IllegalStateException("No next panel to display!");
			if (this.installPanel == null) {
				this.installPanel = new FlavorInstallPanel(AnyLanguagePack.this, false, null);
			}
			return this.installPanel;
		}

		@Override
		protected boolean hasNextPage() {
			// Only the location page has a next page, so the install page is the last one.
			if (this.getCurrentPage() == this.locationPanel)
				return true;
			else
				return false;
		}

		/**
		 * @see com.miretra.widgets.wizard.WizardDialog#canFinishEarly()
		 */
		@Override
		protected boolean canFinishEarly() {
			// Finishing is offered on every page except the location page.
			return this.getCurrentPage() != this.locationPanel;
		}

		/**
		 * @see com.miretra.widgets.wizard.WizardDialog#isFinishDefault()
		 */
		@Override
		public boolean isFinishDefault() {
			return false;
		}

		/**
		 * Starts on the location page when no directory exists, otherwise goes straight to the
		 * install page.
		 */
		public void showWizard() {
			// if there is no flavour dir then need to get one from the user
			if (!hasFlavorsDir())
				this.showPage(this.firstPage());

			// Otherwise, we can skip right to the next page
			else
				this.showPage(this.nextPage());

			this.setVisible(true);
		}

		@Override
		public void setVisible(boolean b) {
			// Hiding from the location page goes through confirmExit instead. If the user did not
			// cancel, nothing happens and the wizard stays open.
			if (!b && this.getCurrentPage() == this.locationPanel) // We're in
				// location
				// page
				this.confirmExit();
			else
				super.setVisible(b);
		}

		private void confirmExit() {
			// Only if user has pressed `Cancel' or title-bar `x'
			if (this.isCancelled()) {
				// Yes ends the whole program with status 0, and no clears the cancelled flag so
				// the wizard carries on.
				if (JOptionPane.showConfirmDialog(this, "Are you sure you want to exit?", "Exit?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					System.exit(0);
				else
					// `Reset' cancelled flag again
					this.setCancelled(false);
			}
		}
	}

}
