package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorInfo;
import com.miretra.flavor.FlavorList;
import com.miretra.flavor.Runner;
import com.miretra.assemblies.seaview.headless.HeadlessArguments;
import com.miretra.assemblies.seaview.headless.HeadlessKeys;
import com.miretra.assemblies.seaview.headless.HeadlessParameter;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.ProjectOpener;
import com.miretra.util.args.OptionSet;
import com.miretra.util.xml.XmlUtil;
import com.miretra.widgets.WindowUtils;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.ComponentFactory;
import com.miretra.widgets.listedit.ListEditorPage;
import com.miretra.widgets.panels.SettingsPanel;
import com.miretra.widgets.wizard.WizardDialog;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Project opener for projects that are analyzed by flavors.
 * 
 */

public class AnyProjectFactory implements ProjectOpener {

	/**
	 * Flavors, the controller and transformation settings are all reached through this pack, so
	 * every project and dialog made here is bound to it.
	 */
	final AnyLanguagePack languagePack;

	public AnyProjectFactory(AnyLanguagePack languagePack) {
		this.languagePack = languagePack;
	}

	/**
	 * Open an FileSource document from a file. Note: It throws an exception if
	 * anything goes wrong.
	 * 
	 */

	public FileSource openFile(File file) throws Exception {
		// Case-sensitive suffix test on the whole path, so any name ending in "xml" is read as a
		// flavor data file rather than as a project document.
		if (file.getAbsolutePath().endsWith("xml")) {
			// we are dealing with a data file
			FlavorInfo fi = FlavorInfo.parse(file.getAbsolutePath());
			// The data file's flavor info picks the flavor; the project starts with only that
			// flavor and the data file path.
			Flavor flav = languagePack.getFlavors().findFlavorFor(fi);
			AnyProject proj = new AnyProject(languagePack);
			proj.setAssociate(flav);
			proj.setSetting("datafile", file.getAbsolutePath());
			// No file is passed, so the result is a new, unsaved project that only points at the
			// data file.
			return new FileSource(languagePack, null, proj);
		} else {
			// Any other file is parsed as a saved project document and stays bound to that file.
			Document doc = new SAXBuilder().build(file);
			AnyProject proj = new AnyProject(languagePack, doc.getRootElement(), file);
			return new FileSource(languagePack, file, proj);
		}
	}

	/**
	 * Open new 'filesource document' based on an xml element
	 * 
	 */

	public FileSource openXml(Element projElement) throws Exception {
		AnyProject proj = new AnyProject(languagePack, projElement, null);
		return new FileSource(languagePack, null, proj);
	}

	/**
	 * Returns null when the path does not exist or is not recognised as a data file. Unlike
	 * openFile, no flavor is associated here.
	 */
	public FileSource openEntry(OptionSet args) throws Exception {

		HeadwayLogger.info("Project Openedfrom gui " + args.getOption(0));
		File file = new File(args.getOption(0).value);
		if (!file.exists())
			return null;

		if (FlavorInfo.parse(file.getAbsolutePath()) != null) {
			// we are dealing with a data file - create a new project
			AnyProject proj = new AnyProject(languagePack);
			proj.setSetting("datafile", file.getAbsolutePath());
			return new FileSource(languagePack, null, proj);
		}

		return null;
	}

	/**
	 * Test if this argument is valid for a new documnent. This is used to allow
	 * one 'project type' to be chosen over another when the command line
	 * contains launch arguments
	 * 
	 */

	public boolean isOpenable(int optNum, OptionSet args) {
		// not needed.
		throw new RuntimeException("testForProject not implemented for AnyProjectFactory");
	}

	/**
	 * Open a 'document' based on an indexed argument (<i>optNum</i>) on the
	 * command line. Not supported for this project type.
	 * 
	 */

	public FileSource openIndexed(int optNum, OptionSet args) throws Exception {
		// Always throws; the command line must use openWithOptions for this project type.
		throw new RuntimeException("openProjectFromCLI not implemented for AnyProjectFactory");
	}

	/**
	 * Open a 'document' based on arguments supplied as key/value pairs. The
	 * "flavor-home" and project arguments are required; "flavor" optionally
	 * sets the default flavor.
	 * 
	 */

	public FileSource openWithOptions(Object argsObj, HashMap map) throws Exception {
		HeadlessArguments headlessArgs = (HeadlessArguments) argsObj;

		// REQUIRED argument "flavor-home"'
		HeadlessParameter od = (HeadlessParameter) map.get("flavor-home");
		if (od == null) { //  we must have flavor-home
			throw new IllegalArgumentException(
					"[ERROR]  Argument \"flavor-home\" must be defined as an argument.");
		}
		// The flavor home must be checked and loaded before the flavor count test and the default
		// flavor lookup, which both read the newly loaded list.
		File newflavorhome = new File(od.value);
		if (!newflavorhome.exists() || !newflavorhome.isDirectory()) {
			throw new IllegalArgumentException(
					"[ERROR]  Argument \"flavor-home\" must be a valid directory.");
		}

		languagePack.setFlavorsDirAndLoad(newflavorhome, headlessArgs.getContext().getLicenses());
		FlavorList fl = languagePack.getFlavors();
		if (fl.getFlavorCount() == 0) { // must have some flavors
			throw new IllegalArgumentException(
					"[ERROR]  Argument \"flavor-home\" contains no flavors.");
		}

		//OPTIONAL argument "flavor" (used to set default flavor)
		HeadlessParameter od2 = (HeadlessParameter) map.get("flavor");
		// An unknown default flavor name is passed on unchanged; only the log line records the
		// attempt.
		if (od2 != null) {
			HeadwayLogger.info("Attempting to set default flavor to " + od2.value);
			languagePack.setDefaultFlavor(od2.value);
		}

		//REQUIRED argument "project - FYI.	must be present, even if empty
		HeadlessParameter od3 = (HeadlessParameter) map.get(HeadlessKeys.PROJECT_ARG);
		if (od3 == null) { // must be present
			throw new IllegalArgumentException("[ERROR] " + HeadlessKeys.PROJECT_ARG
					+ " must be defined as an argument.");
		}
		File bothfile = null;
		// A present but empty project value leaves bothfile null and ends in the invalid project
		// error below. The placeholder is replaced with the base directory, e.g.
		// "const(THIS_FILE)/p.xml" with base dir "/work" gives "/work/p.xml".
		if (od3.value != null) {
			bothfile = new File(od3.value.replace("const(THIS_FILE)", headlessArgs.getBaseDir()
					.getAbsolutePath()));
		}

		if ((bothfile != null) && (bothfile.exists())) { // the project file exists
			Document doc = new SAXBuilder().build(bothfile);
			AnyProject proj = new AnyProject(languagePack, doc.getRootElement(), bothfile);
			return new FileSource(languagePack, bothfile, proj);
		} else {
			throw new IllegalArgumentException("[ERROR] Invalid project file defined for "
					+ HeadlessKeys.PROJECT_ARG + ".");
		}

	}

	/**
	 * Get usage descriptions for this project type. These are used to augment
	 * the usage help that appears on the command line.
	 * 
	 */

	public String[] getNames() {
		throw new RuntimeException("getUsageDescription not implemented for AnyProjectFactory");
	}

	/**
	 * Get CLI arg examples of this project type. These are used to append to
	 * the usage help that appears on the command line.
	 * 
	 */

	public String[] getLabels() {
		throw new RuntimeException("getCLIUsageExamples not implemented for AnyProjectFactory");
	}

	public FileSource openFromComponent(Component source, Object arg) {
		AnyProject proj = new AnyProject(languagePack);

		ProjectDialog dlg = new ProjectDialog(source, proj, true);
		dlg.setTitle("New project");
		dlg.show(proj);
		if (!dlg.isCancelled()) {
			return new FileSource(languagePack, (File) null, proj);
		}

		return null;
	}

	/**
	 * Returns 0 when cancelled or unchanged, 1 when the settings differ, and 2 when the projects
	 * are unequal but their settings match. The dialog edits a second AnyProject built from the
	 * current one, and doc only receives it on confirm.
	 */
	public int chooseFor(FileSource doc, Component parent) {
		AnyProject anyProj = (AnyProject) doc.getSettings();
		AnyProject proj = new AnyProject(languagePack, anyProj);

		ProjectDialog dlg = new ProjectDialog(parent, proj, false);
		dlg.show(proj);

		// equals leaves the transformations out, and a changed rule needs the model built again too
		boolean sameRules = proj.getTransformations().equals(anyProj.getTransformations());
		if (!dlg.isCancelled() && !(proj.equals(anyProj) && sameRules)) {
			doc.setSettings(proj);

			if (!proj.isEqualSettings(anyProj) || !sameRules) {
				return 1;
			} else {
				return 2;
			}
		}

		return 0;
	}

	public ListEditorPage createTransformationsPage() {
		return new ListEditorPage(languagePack.getTransformationsFactory(), "Transformations");
	}

	public SettingsPanel getPanel() {
		return new TransformationsPanel(languagePack.getTransformationsFactory());
	}


	private class ProjectDialog extends WizardDialog {

		/**
		 * The project that the wizard pages load from and write into.
		 */
		final AnyProject settings;
		final ProjectTypePanel typePanel;
		final boolean isNew;

		public ProjectDialog(Component parent, AnyProject settings, boolean isNew) {
			super(parent);

			this.settings = settings;
			this.isNew = isNew;

			if (isNew) {
				setTitle("New project");
			} else {
				setTitle("Edit project");
			}

			// Add a result object to the dialog so the wizard can read/write the
			// result. We use the preference objects (eg: last-file) of
			// the controller
			if (languagePack.hasController()) {
				// The preference node is shared by every dialog, so last-file and the last flavor
				// choice carry over between runs. Without a controller the result stays null and
				// the pages remember nothing.
				setResult(languagePack.getController().getApplication().getOptions()
						.getSection("any-project-options"));
			}

			typePanel = new ProjectTypePanel(AnyProjectFactory.this.languagePack, isNew);
			typePanel.setDialog(this);
			typePanel.loadData(settings);
		}

		private ProjectParametersPanel runnerPanel;
		private SettingsPanel transformationsPanel;

		@Override
		protected WizardPage firstPage() {
			return typePanel;
		}

		@Override
		protected WizardPage nextPage() {
			if (getCurrentPage() == typePanel) {
				Flavor flav = typePanel.getSelectedFlavor();
				if (flav != null) {
					Runner p = flav.getRunner();
					if (p != null) {
						// The parameters page is rebuilt only when the runner changes, so going
						// back and forward with the same flavor keeps its edits; switching flavor
						// discards them.
						if ((runnerPanel == null) || (runnerPanel.profile != p)) {
							runnerPanel = new ProjectParametersPanel(p, isNew);
							runnerPanel.setDialog(this);
							runnerPanel.loadData(settings);
						}

						return runnerPanel;
					} else {
						// The type panel lists only flavors with a runner, so reaching these
						// branches means the combo and this page disagree.
						throw new IllegalStateException("Got flavor but no runner!");
					}
				} else {
					throw new IllegalStateException("Flavor not set!");
				}
			} else if (getCurrentPage() == runnerPanel) {
				// The transformations page is made once, so its edits survive going back.
				if (transformationsPanel == null) {
					transformationsPanel = getPanel();
					transformationsPanel.setDialog(this);
					transformationsPanel.loadData(settings);
				}

				return transformationsPanel;
			} else {
				throw new IllegalStateException("No next panel to display!");
			}
		}

		@Override
		protected boolean hasNextPage() {
			// The type page has a successor only while it reports that no runner is used; the
			// parameters page is followed by the transformations page.
			if (getCurrentPage() == typePanel) {
				if (typePanel.usesRunner()) {
					return false;
				}
			} else if (getCurrentPage() != runnerPanel) {
				return false;
			}

			return true;
		}

		@Override
		public void show(Object data) {
			// Data must be stored before the first page is shown, since page loading reads it.
			this.data = data;
			showPage(firstPage());

			// hack. If the user has used a runner before, skip the second page
			if (settings.getBooleanSetting("use-runner")) {
				// This runs before the dialog is visible, so it opens directly on the second page.
				pressDefaultButton();
			}

			setVisible(true);
		}
	}

	public void addMenus(JMenuBar menuBar, ComponentFactory cf, ActionFactory af) {
		AnyMenuActions ua = new AnyMenuActions(af, languagePack);

		// 'l' is the mnemonic for the Flavors menu.
		JMenu m = cf.addMenu(menuBar, "Flavors", 'l');

		cf.addMenuItem(m, ua.getAction("any-install"), -1, null);
		cf.addMenuItem(m, ua.getAction("any-check"), -1, null);
	}

	/**
	 * Testing..
	 * 
	 */

	public static void main(String[] args) throws Exception {
		WindowUtils.initialize();

		AnyLanguagePack languagePack = new AnyLanguagePack();
		languagePack.onControllerSet();

		AnyProjectFactory apf = new AnyProjectFactory(languagePack);
		FileSource doc = apf.openFromComponent((Component) null, (Object) null);
		if (doc != null) {
			Document projDoc = new Document(doc.getSettings().toLocalProjectElement(null, false));
			XmlUtil.OUTPUTTER.output(projDoc, System.out);
		}

		// Exit explicitly, because the Swing event thread keeps the JVM alive after a dialog has
		// been shown.
		System.exit(0);
	}
}
