package com.miretra.seaview.browser;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.browser.actions.PublishPanel;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.publish.PublishData;
import com.miretra.seaview.repository.RepositorySelectorPanel;
import com.miretra.util.tasks.BackgroundTask;
import com.miretra.widgets.wizard.StepSequence;
import com.miretra.seaview.metrics.config.MetricsConfig;
import com.miretra.seaview.repository.RecentProjects;
import com.miretra.util.xml.XmlUtil;
import com.miretra.widgets.perspective.Perspective;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The project actions of a {@link ProjectBrowser}: open, save and close a project, publish it,
 * and keep the browser's actions switched on and off as the project changes.
 */
public class ProjectActions implements ProjectListener {

	private final ProjectBrowser browser;
	private final List actions = new ArrayList();
	private final RecentProjects recentProjects = new RecentProjects(10, "recent-projects");

	public ProjectActions(ProjectBrowser browser) {
		this.browser = browser;
		browser.addProjectListener(this);
		browser.getApplication().getPersistenceManager().addPersistable(recentProjects);
	}

	public void register(BrowserAction action) {
		actions.add(action);
	}

	/** Switches every action on or off as the current project allows. */
	public void refreshState() {
		for (int i = 0; i < actions.size(); i++)
			((BrowserAction)actions.get(i)).refreshState();
	}

	public MetricsConfig getMetricsConfig() {
		return browser.getWorkspace().getMetricsConfig();
	}

	public RecentProjects getRecentProjects() {
		return recentProjects;
	}

	/**
	 * Asks whether to save a changed project before it is closed.
	 *
	 * @param checkAllModels also when the project is not a project file
	 * @return false if the user cancels, or the save fails
	 */
	public boolean confirmClose(boolean checkAllModels) {
		ProjectSource model = browser.getModel();
		if (model == null || !model.isDirty() || !(checkAllModels || model instanceof FileSource))
			return true;
		int answer = JOptionPane.showConfirmDialog(browser.getApplication().getFrame(),
				"Save the changes to " + model.getShortName() + "?", Branding.getBrand().getAppName(),
				JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.NO_OPTION)
			return true;
		if (answer != JOptionPane.YES_OPTION)
			return false;
		return !(model instanceof FileSource) || save((FileSource)model, false);
	}

	/**
	 * Lets the user pick a project file (or a link to one) and opens it.
	 */
	public void open() {
		JFileChooser chooser = new JFileChooser(recentProjects.getFirstFile());
		String[] extns = Branding.getBrand().getProjectExtn();
		chooser.setFileFilter(new FileNameExtensionFilter("Projects", extns));
		if (chooser.showOpenDialog(browser.getApplication().getFrame()) == JFileChooser.APPROVE_OPTION)
			browser.openFile(chooser.getSelectedFile());
	}

	/**
	 * Writes the project's settings to its file, asking for one when it has none or saveAs is set.
	 *
	 * @return false if nothing was written
	 */
	public boolean save(FileSource source, boolean saveAs) {
		File file = source.getFile();
		if (file == null || saveAs) {
			JFileChooser chooser = new JFileChooser(file != null ? file.getParentFile() : recentProjects.getFirstFile());
			chooser.setFileFilter(new FileNameExtensionFilter("Projects", Branding.getBrand().getProjectExtn()));
			if (chooser.showSaveDialog(browser.getApplication().getFrame()) != JFileChooser.APPROVE_OPTION)
				return false;
			file = chooser.getSelectedFile();
			if (file.getName().indexOf('.') < 0)
				file = new File(file.getPath() + "." + Branding.getBrand().getProjectExtn()[0]);
		}
		try {
			writeProject(source, file);
			source.setFile(file);
			source.setDirty(false);
			HeadwayLogger.info("Saved project " + file);
			return true;
		} catch (Exception ex) {
			browser.getApplication().getMessenger().showError("Error saving project " + file, ex);
			return false;
		}
	}

	/**
	 * Writes the settings of the project, with its architecture and transformations, as a
	 * project file.
	 */
	public static void writeProject(FileSource source, File file) throws Exception {
		Document doc = new Document(source.getSettings().toLocalProjectElement(file.getAbsoluteFile().getParentFile(), true));
		OutputStream out = new FileOutputStream(file);
		try {
			XmlUtil.OUTPUTTER.output(doc, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Publishes the project into a repository, in full or only what changed.
	 */
	public void publish(FileSource source, boolean full) {
		publishSource(source, full);
	}

	/**
	 * Publishes the changes made to a snapshot as a new snapshot of its depot.
	 */
	public void publishSnapshot(Snapshot snapshot) {
		publishSource(snapshot, true);
	}

	/**
	 * Asks for a local repository, then shows the publish page for a depot named after the
	 * project, and publishes in the background. A partial publish starts with only the
	 * architecture chosen.
	 */
	private void publishSource(ProjectSource source, boolean full) {
		JFrame frame = browser.getApplication().getFrame();
		File dir = RepositorySelectorPanel.chooseLocalRepository(browser.getModelStatusTracker(), frame, new JFileChooser(), null);
		if (dir == null)
			return;
		final PageContext session = new PageContext(new Element("publish"), System.out);
		try {
			SeaviewApplication application = browser.getWorkspace().getLanguage();
			session.setApplication(application);
			session.setProject(new RepositoryFactory(application, dir));
			if (source instanceof FileSource)
				session.setProjectSpec((FileSource)source);
			else
				session.setSnapshot((Snapshot)source);
			session.put(PageContext.ARCHITECTURE, source.getSettings().getLayering());
		} catch (Exception ex) {
			browser.getApplication().getMessenger().showError("Cannot open the repository " + dir, ex);
			return;
		}
		String name = source instanceof Snapshot ? ((Snapshot)source).getDepot().getName() : source.getShortName();
		final PublishData data = new PublishData(session, name.indexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		data.setPublishSnapshot(full);
		StepSequence dialog = new StepSequence(frame, java.util.Collections.singletonList(new PublishPanel(browser, null)));
		dialog.show(data);
		if (dialog.isCancelled())
			return;
		new BackgroundTask() {
			@Override
			protected void execute() throws Exception {
				try {
					Snapshot published = data.publish();
					HeadwayLogger.info("Published " + (published != null ? published.getShortName() : "the architecture") + " into " + data.getDepotName());
				} catch (final Exception ex) {
					// the user is told why the publish failed (a model whose flavor is not installed cannot be written)
					javax.swing.SwingUtilities.invokeLater(() -> browser.getApplication().getMessenger().showError("Cannot publish into " + data.getDepotName(), ex));
				}
			}
		}.start();
	}

	public void projectOpened(ProjectSource source) {
		recentProjects.addRepositoryProxy(source);
		refreshState();
	}

	public void projectLoaded(ProjectSource source) {
		refreshState();
	}

	public void projectUpdated(ProjectSource source) {
		refreshState();
	}

	public void projectDecorated(ProjectSource source) {
	}

	public void projectCompared(ProjectSource source, Snapshot oldSnapshot) {
		refreshState();
	}

	public void projectUnloaded(ProjectSource source) {
		refreshState();
	}

	public void projectClosed(ProjectSource source) {
		refreshState();
	}

	public void projectPerspectiveChanged(Perspective perspective) {
	}
}
