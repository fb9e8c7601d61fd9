package com.miretra.seaview.browser;

import com.miretra.brands.Branding;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Selector;
import com.miretra.foundation.model.ViewBuilder;
import com.miretra.foundation.model.ViewSettings;
import com.miretra.foundation.xb.EmptyBaseException;
import com.miretra.foundation.xb.XBReader;
import com.miretra.foundation.xb.XBaseException;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Depot;
import com.miretra.seaview.FileProxy;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.MemoryMonitor;
import com.miretra.seaview.ProjectProxy;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.RepositoryProxy;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.repository.RepositoryContext;
import com.miretra.util.ColorParser;
import com.miretra.util.StreamUtil;
import com.miretra.util.dirty.DirtyState;
import com.miretra.util.dirty.StateListener;
import com.miretra.util.job.CancelledRuntimeException;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobCancelledException;
import com.miretra.util.job.JobEvent;
import com.miretra.util.job.MemoryGuard;
import com.miretra.util.job.ProgressJob;
import com.miretra.util.license.LicenseSettings;
import com.miretra.util.tasks.BackgroundTask;
import com.miretra.widgets.SwingUtils;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.app.ApplicationContext;
import com.miretra.widgets.app.ErrorDialog;
import com.miretra.widgets.graphview.Palette;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.perspective.PerspectiveListener;
import com.miretra.widgets.perspective.Selection;
import com.miretra.widgets.perspective.ViewSelection;
import com.miretra.seaview.browser.windowlets.BrowserActionsWindowlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ProjectBrowser implements PerspectiveListener, StateListener
{

	public ProjectBrowser(ApplicationContext application, Workspace workspace, boolean headless)
	{
		this.application = application;
		this.workspace = workspace;

		// Created before the status tracker, whose setup reads its metrics config. Collaborators
		// get this browser while its later fields are still null.
		projectActions = new ProjectActions(this);

		selectionHandler = new Subgraph(this);

		collabHolder = new CollabHolder(this);

		codemapHolder = new CodemapHolder(this);

		// Needs the codemap holder, so it comes after it.
		codemapBrowser = new CodemapBrowser(this, codemapHolder);

		memoryErrorHandler = new MemoryErrorHandler();

		workspace.addPerspectiveListener(this);

		boolean okay = false;
		try {
			// Any failure of the license lookup counts as unlicensed.
			okay = ((LicenseSettings)application.getProperty((Object) "licenses")).hasProperty(Branding.getBrand().getClientFeature());
		} catch (Throwable ex) {
			
		}
		// Only headless runs exit on a missing client feature; the UI goes on regardless.
		if (headless && !okay) {
			HeadwayLogger.info("Invalid licensing state");
			System.exit(1);
		}
		modelStatusTracker = new RepositoryContext(workspace.getLanguage(), application.getTheme());
		modelStatusTracker.setMetricsConfig(projectActions.getMetricsConfig());
		modelStatusTracker.setFrame(application.getFrame());
		modelStatusTracker.setOptions(application.getOptions());
		modelStatusTracker.setRecentRepositories(getWorkspace().getTracker());
	}

	/**
	 * Access to the application for supporting
	 * services.
	 */
	public ApplicationContext getApplication()
	{
		return application;
	}

	/**
	 * Access to the workspace for supporting ui services.
	 */
	public Workspace getWorkspace()
	{
		return workspace;
	}

	/**
	 * Access to the actions on this browser.
	 */
	public ProjectActions getProjectActions()
	{
		return projectActions;
	}

	/**
	 * Access to the selection manager
	 */
	public Subgraph getSelectionHandler()
	{
		return selectionHandler;
	}

	/**
	 * Access to the browser panel, created on first use
	 */
	public BrowserActionsWindowlet getBrowser()
	{
		if (browserPanel == null)
			browserPanel = new BrowserActionsWindowlet(this);

		return browserPanel;
	}

	public MemoryTracker getMemTracker()
	{
		return memTracker;
	}

	public void setMemTracker(MemoryTracker memTracker)
	{
		this.memTracker = memTracker;
	}

	private BrowserContext context;

	/**
	 * Access to the collaboration holder
	 */
	public CollabHolder getCollabHolder()
	{
		return collabHolder;
	}

	public CodemapHolder getCodemapHolder()
	{
		return codemapHolder;
	}

	public CodemapBrowser getCodemapBrowser()
	{
		return codemapBrowser;
	}

	/**
	 * @return the context the code map's actions work in, made on first use
	 */
	public BrowserContext getContext()
	{
		if (context == null)
			context = new BrowserContext(this);
		return context;
	}

	
	public RepositoryContext getModelStatusTracker() 
	{
		return modelStatusTracker;
	}


	/**
	 * Register a model event listener
	 */
	void addModelListener(ModelHub ml)
	{
		modelListeners.add(ml);
	}

	/**
	 * Add a project event listener
	 */
	public void addProjectListener(ProjectListener pl)
	{
		projectListeners.add(pl);
	}

	public void removeProjectListener(ProjectListener pl)
	{
		projectListeners.remove(pl);
	}

	/**
	 * Perspective listeners do not have to be {@link ProjectListener}s
	 */
	public void addPerspectiveListener(PerspectiveListener pl)
	{
		perspectiveListeners.add(pl);
	}

	public void removePerspectiveListener(PerspectiveListener pl)
	{
		perspectiveListeners.remove(pl);
	}

	public void addStatusListener(StateListener sl)
	{
		statusListeners.add(sl);
	}

	public void removeStatusListener(StateListener sl)
	{
		statusListeners.remove(sl);
	}

	/**
	 * The current model (null if none loaded)
	 *
	 */
	public ProjectSource getModel()
	{
		return model;
	}
	
	/**
	 * Open a link.
	 * @param link
	 */
	public void openLink(ProjectProxy link)
	{
		if (link instanceof FileProxy)
			openFile(((FileProxy)link).file);
		else {
			// Any link that is not a FileProxy is assumed to be a RepositoryProxy. This cast sits
			// outside the try.
			RepositoryProxy rlink = (RepositoryProxy)link;

			try {
				// Only the first snapshot of the depot is opened, with the link's lite-view flag
				// applied first. A failure here or in loading shows the connection warning.
				Depot depot = rlink.location.open(getWorkspace().getLanguage()).getDepot(rlink.depotName);
				if (depot != null && depot.getNumSnapshots() > 0) {
					Snapshot snapshot = depot.getSnapshotAt(0);
					snapshot.setLiteView(rlink.liteView);

					loadModel(snapshot);
				}
				else
					getApplication().getMessenger().showWarning(
							"Project '" + rlink.depotName + "' not found!");
			}
			catch (Exception ex) {
				getApplication().getMessenger().showWarning("Unable to connect to the repository at " + rlink.location.getLocation());
			}
		}
	}

	public void openFile(File f)
	{
		// Case-insensitive and needs no dot, so "Foo.HSU" matches, and so does "footerhsu".
		if (f.getName().toLowerCase().endsWith("hsu"))
			openHsuFile(f);
		else {
			try {
				FileSource fs = getWorkspace().getLanguage().getProjectFactory().openFile(f);
				loadModel(fs);

				// Files with a format version below 3 trigger the upgrade notice after loading.
				if (fs.getSettings().getXmlVersion() < 3)
				{
					//show warning about the upgrade.
					getApplication().getMessenger().showMessage("Just letting you know that your project file format will be upgraded upon your next save. " +
							"\n\nThis may mean that you will not be able to open this project in previous builds. " +
							"\n\nIt's recommended you backup your project file before going any further! " +
							"\n\nThanks and enjoy the new release!"
					);

				}

			} catch (Exception ex) {

				String mess = "Error opening file " + f + ". It does not appear to be a valid project file";

				getApplication().getMessenger().showError(mess, ex);
			}
		}
	}

	/**
	 * Open the file specified in the hsu file <code>f</code>.
	 * @param f
	 */
	public void openHsuFile(File f)
	{
		FileReader fr = null;
		try {
			fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			// Only the first line is read as the link; any further lines are ignored.
			String str = br.readLine();

			ProjectProxy proxy = ProjectProxy.fromString(str);
			if (proxy != null)
				openLink(proxy);
			else
				getApplication().getMessenger().showWarning(
						"Error interpreting link '" + str + "' in hsu file " + f);

			br.close();

		} catch (Exception ex) {

			getApplication().getMessenger().showError(
					"Error reading hsu file " + f,
					ex
			);
		}
		finally {
			// Closes the reader even when reading or opening the link throws.
			StreamUtil.closeQuietly(fr);
		}
	}

	/**
	 * Load a model. Closing the current one
	 *
	 * @param newModel
	 * @return false if the current model could not be closed
	 */
	public boolean loadModel(ProjectSource newModel)
	{
		//close existing (if any)
		if (model != null) {
			// If the user declines, the current model is left loaded and untouched.
			if (!projectActions.confirmClose(true))
				return false;

			// Stops listening before teardown so the closing model sends no more events here.
			model.removeListener(this);
			comparedSnapshot = null;

			//close
			if (memTracker != null 
					|| isDestroyBeforeLoad()
					) {
				// This branch runs when a memory tracker is set or the destroy-before-load option
				// is on. Listeners hear of the unload and close before the old model is destroyed,
				// and tracking wraps the destroy so it measures the old model being released.
				final MemoryTracker memTracker1 = memTracker;
				
				final String msg = "[INFO] Destroying old model ... memTracker set:" + (memTracker != null);
				HeadwayLogger.info(msg);
								
				if (model.getBuilder() != null)
					fireProjectUnloaded(false, false);
				
				ProjectSource psCopy = model;

				// The field is cleared before the close event, so listeners calling getModel()
				// already see no model. The closing model is passed to them explicitly.
				model = null;
				fireProjectClosed(psCopy);
				
				if (memTracker != null)
					memTracker1.onProjectClosing(psCopy);
				
				psCopy.destroy();

				if (memTracker != null)
					memTracker1.onProjectClosed();

				psCopy.destroy();

			}
			else {

				// Only a model that was built, and so has a builder, is destroyed and announced as
				// unloaded here. Here the destroy comes before the notification.
				if (model.getBuilder() != null) {

					//model was previously loaded so unload
					model.destroy();
					fireProjectUnloaded(false, false);
				}

			
				ProjectSource psCopy = model;

				model = null;

				fireProjectClosed(psCopy);

				//releases all model data
				psCopy.destroy();

			}
		}

		// Passing null leaves no model loaded, fires no open events and still returns true.
		model = newModel;

		// The open event fires before the background reload starts. The codemap perspective is
		// preferred, then g-composition; if neither exists the perspective is left as it is.
		if (model != null) {
			//register for model updates
			model.addListener(this);

			//notify the browser and the views
			fireProjectOpened();
			//load
			startReload(true, false);

			//switch to codemap by default if available
			Perspective perspective = getWorkspace().getPerspective("codemap");
			if (perspective == null)
			   perspective = getWorkspace().getPerspective("g-composition");
			if (perspective != null)
				getWorkspace().setPerspective(perspective);
		}

		return true;
	}

	public void reloadModel(boolean recalc)
	{
		startReload(recalc, true);
	}

	public void startReload(boolean recalc, boolean notifySrcMgr)
	{
		//remove busy
		SwingUtils.setIdle(true);

		if (model != null) {
			// Each call starts a new reload thread.
			ModelReloadThread thread = new ModelReloadThread(recalc, notifySrcMgr);
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Reloads the current model on a background thread.
	 */
	private class ModelReloadThread extends Thread
	{

		public ModelReloadThread(boolean recalc, boolean notifySrcMgr)
		{
			this.recalc = recalc;
			this.notifySrcMgr = notifySrcMgr;
		}


		@Override
		public void run()
		{
			if (model == null)
				return;

			// inform the model listeners that the
			// model is unavailable

			Runnable unloader = new Runnable() {
				public void run()
				{
					// Runs on the Swing thread through invokeAndWait, so listeners have handled
					// the unload before the builder is reset or destroyed. When recalc is false,
					// the reload flag suppresses project listeners and only model listeners are
					// told.
					if (model.getBuilder() != null) {
						if (recalc && isDestroyBeforeLoad()) {
							fireProjectUnloaded(notifySrcMgr, !recalc);
							String msg = "[INFO] Destroying before model reload";
							HeadwayLogger.info(msg);
							model.destroy();
						}
						else {
							fireProjectUnloaded(notifySrcMgr, !recalc);
							model.reset(recalc);
						}
					}
				}
			};

			try {
				// A failure to run the unloader is only logged, and loading continues.
				SwingUtilities.invokeAndWait(unloader);
			} catch (Exception ex) {
				HeadwayLogger.info("[Error] invokeAndWait issue in ReloadModelThread: " + ex.getMessage());
			}

			// just make sure the swing thread has settled
			try {
				// Gives the Swing thread time to settle after the unload. An interrupt abandons
				// the reload before any loading starts.
				sleep(200);
			} catch (InterruptedException e) {
				return;
			}

			// reset any snapshot comparison on rebuild
			if (model.getBuilder() == null)
				comparedSnapshot = null;

			// start the job

			final ProjectSource.LoadJob job = model.new LoadJob();

			// The memory guard applies only while this load runs. The finally block removes it
			// whatever the outcome.
			MemoryGuard jmanLoadRejector = new MemoryGuard(memoryErrorHandler);
			getWorkspace().getJobManager().addProgressListener(jmanLoadRejector);
			try {
				getWorkspace().getJobManager().run(job);
				
				// tell model listeners that the model has been loaded

				SwingUtils.invokeLater(
						new Runnable() 
						{
							public void run() {
								fireProjectLoaded();
							}
						}
					);
			}
			catch (JobCancelledException ex) {
				// A cancelled load resets the model fully, so the next reload rebuilds it. No
				// loaded event is fired.
				model.reset(true);
				HeadwayLogger.info("[INFO] Load job was cancelled!");
			}		
			catch (CancelledRuntimeException ex) {
				model.reset(true);
				HeadwayLogger.info("[INFO] Load job was cancelled!");
			}			
			catch (final UnsatisfiedLinkError error) {
				model.reset(true);
				
				getWorkspace().getLanguage().addError(error);
				
				SwingUtils.invokeLater(new Runnable() {
					public void run() {
						getApplication().getMessenger().showError(error.getMessage(), error);
					}
				});
			}
			catch (Exception ex) {
				//
				//critical error
				//
				model.reset(true);

				final String message;
				final Exception cause;

				// These base exceptions carry a message meant for the user, so only that message
				// is shown. Any other exception gets a generic message and is attached as the
				// cause.
				if (ex instanceof XBaseException 
						|| ex instanceof EmptyBaseException) {
					message = ex.getMessage();
					cause = null; // null so that the cause isn't shown
				}
				else {
					message = "A critical error was encountered building the model.";
					cause = ex;
				}

				getWorkspace().getLanguage().addError(ex);
				
				SwingUtils.invokeLater(new Runnable() {
					public void run() {
						getApplication().getMessenger().showError(message, cause);
					}
				});
										
			} finally {
				getWorkspace().getJobManager().removeProgressListener(jmanLoadRejector);
				try {
					// This check runs after every outcome, including cancellation. Its exceptions
					// are swallowed so they cannot replace the load's own failure.
					if (model.getSettings().isEmpty()) {
						SwingUtils.invokeLater(new Runnable() {
							public void run() {
								getApplication().getMessenger().showMessage("Empty project created.");
							}
						});
					}
				} catch (Exception ex) {}	
			}
			
		}

		private final boolean recalc;
		private final boolean notifySrcMgr;

	}

	private boolean isDestroyBeforeLoad()
	{	
		// Missing options, a missing controller section or an absent key all mean false.
		return application.getOptions() != null
				&& application.getOptions().getSection("controller") != null
				&& application.getOptions().getSection("controller").getBoolean("destroy-before-load", false);
	}
	
	/**
	 * Notify of model opening
	 */
	private void fireProjectOpened()
	{
		logEvent("Project opened");
		
		//notify listeners
		for (int i = 0; i < projectListeners.size(); i++) {
			ProjectListener pl = (ProjectListener)projectListeners.get(i);
			pl.projectOpened(model);
		}
	}

	/**
	 * Notify of model update
	 */
	public void fireProjectUpdated()
	{
		logEvent("Project updated");
		
		//notify listeners
		for (int i = 0; i < projectListeners.size(); i++) {
			ProjectListener pl = (ProjectListener)projectListeners.get(i);
			pl.projectUpdated(model);
		}
	}

	/**
	 * Notify model listeners
	 * @param src the informing listener, which is not notified
	 * @param src2dest the component passed on to the other listeners
	 */
	public void notifyModelListeners(ModelHub src, ModelComponent src2dest)
	{
		//notify listeners
		ModelHub hub;
		for (int i = 0; i < modelListeners.size(); i++) {
			hub = (ModelHub)modelListeners.get(i);
			if (hub == src)
				continue;

			// Model listeners in mode 0 receive no events from any of these dispatch loops.
			if (hub.getMode() == 0)
				continue;

			hub.componentChanged(src2dest);
		}
	}

	/**
	 * Tells the model hubs of a browser event, such as a change of how items are drawn.
	 */
	public void fireEvent(BrowserEvent event)
	{
		for (int i = 0; i < modelListeners.size(); i++) {
			ModelHub hub = (ModelHub)modelListeners.get(i);
			if (hub.getMode() != 0)
				hub.handleEvent(event);
		}
	}

	/**
	 * Notify of model loaded/reloaded
	 */
	private void fireProjectLoaded()
	{
		logEvent("Project loaded");
		
		//notify listeners
		for (int i = 0; i < projectListeners.size(); i++) {
			ProjectListener pl = (ProjectListener)projectListeners.get(i);
			pl.projectLoaded(model);
		}

		//look for the model hub
		ModelHub hub = getModelHub();
		// The active view must be a ModelHubView, or getModelHub throws ClassCastException.
		hub.setModel(model);
	}

	public void fireProjectDecorated(ModelDecoration deco)
	{
		logEvent("Project decorated");
		
		//notify listeners
		for (int i = 0; i < projectListeners.size(); i++) {
			ProjectListener pl = (ProjectListener)projectListeners.get(i);
			pl.projectDecorated(model);
		}

		//notify model listeners
		ModelHub ml;
		for (int i = 0; i < modelListeners.size(); i++) {
			ml = (ModelHub)modelListeners.get(i);
			if (ml.getMode() == 0)
				continue;

			ml.modelDecorated(model, deco);
		}
	}

	/**
	 * Notify of snapshot comparison
	 */
	private void fireProjectCompared()
	{
		logEvent("Project compared to " + comparedSnapshot);
		
		//notify listeners
		for (int i = 0; i < projectListeners.size(); i++) {
			ProjectListener pl = (ProjectListener)projectListeners.get(i);
			pl.projectCompared(model, comparedSnapshot);
		}

		//notify model listeners
		ModelHub ml;
		for (int i = 0; i < modelListeners.size(); i++) {
			ml = (ModelHub)modelListeners.get(i);
			if (ml.getMode() == 0)
				continue;
			ml.modelCompared(model, comparedSnapshot);
		}
	}

	/**
	 * Notify of model unloading.
	 * @param keepMax passed on to the model listeners
	 * @param reload if true the project listeners are not notified
	 */
	private void fireProjectUnloaded(boolean keepMax, boolean reload)
	{
		// When reload is true, project listeners and the event log are skipped; model listeners
		// are always told.
		if (!reload) {
			logEvent("Project unloaded");
			//notify listeners
			for (int i = 0; i < projectListeners.size(); i++) {
				ProjectListener pl = (ProjectListener)projectListeners.get(i);
				pl.projectUnloaded(model);
			}
		}

		//notify model listeners
		ModelHub ml;
		for (int i = 0; i < modelListeners.size(); i++) {
			ml = (ModelHub)modelListeners.get(i);
			if (ml.getMode() == 0)
				continue;
			ml.modelUnloaded(model, keepMax);
		}
	}

	/**
	 * Notify of model closing
	 */
	private void fireProjectClosed(ProjectSource openModel)
	{
		logEvent("Project closed");
		
		//notify listeners
		for (int i = 0; i < projectListeners.size(); i++) {
			ProjectListener pl = (ProjectListener)projectListeners.get(i);
			pl.projectClosed(openModel);
		}

		// Also clears the closed model's selection and every view builder's view data.
		openModel.setSelectedComponent((ModelComponent)null);

		// clear out the view builder data

		ViewBuilder vbs[] = workspace.getLanguage().getViewBuilders();
		for (int i = 0; i < vbs.length; i++)
			vbs[i].setSettings((ViewSettings)null);
	}

	/**
	 * Clears the event log and removes the busy state; the event text is not used.
	 */
	private void logEvent(String msgEvent) {
		//remove busy
		getWorkspace().getLanguage().getErrors().clear();
		SwingUtils.setIdle(true);
	}
		
	/**
	 * Access to the snapshot for Comparison against the current model
	 */
	public Snapshot getComparedSnapshot()
	{
		return comparedSnapshot;
	}

	/**
	 * Compare the current model against the snapshot specified
	 *
	 * @param snapshot null to remove the compare
	 */
	public void compareSnapshot(Snapshot snapshot)
	{
		// Ignored until a model is built. The old comparison is dropped at once and the new one is
		// set only when the compare job completes, so a null snapshot clears the comparison.
		if (model == null || model.getBuilder() == null)
			return;

		comparedSnapshot = null;

		SnapshotCompareTask thread = new SnapshotCompareTask(snapshot);
		thread.start();

	}

	/**
	 * The model listener collection point
	 */
	public ModelHub getModelHub()
	{
		return ((ModelHubView)getWorkspace().getViewPane().getActiveView()).getModelHub();
	}


	/**
	 * Implement {@link PerspectiveListener} to broadcast events to
	 * other clients
	 */
	@Override
	public void perspectiveChanged(Perspective oldp, Perspective newp)
	{
		ModelHub hub;
		ProjectListener pl;

		// Perspective listeners hear of the change before the model hub is updated.
		for (int i = 0; i < perspectiveListeners.size(); i++) {
			PerspectiveListener listener = (PerspectiveListener)perspectiveListeners.get(i);
			listener.perspectiveChanged(oldp, newp);
		}

		try {
			
			hub = getModelHub();
			// A hub in a nonzero mode, or one with no built model available, is reset and
			// refreshed. Only a mode-0 hub with a built model is handed the model. Any exception,
			// including from the hub lookup, is swallowed and also skips the project listeners.
			if (hub.getMode() != 0
					|| model == null
					|| model.getBuilder() == null)
			{
				hub.reset();
				hub.refresh();
			}
			else {
				hub.setModel(model);
			}

			for (int i = 0; i < projectListeners.size(); i++) {
				pl = (ProjectListener)projectListeners.get(i);
				pl.projectPerspectiveChanged(newp);
			}

		} catch (Exception ex) {}
	}

	/**
	 * Forward selection changes to the perspective listeners and
	 * the selection handler.
	 */
	@Override
	public void selectionChanged(Selection sel)
	{
		for (int i = 0; i < perspectiveListeners.size(); i++) {
			PerspectiveListener l = (PerspectiveListener)perspectiveListeners.get(i);
			l.selectionChanged(sel);
		}

		// Assumes every selection is a ViewSelection.
		ViewSelection fsel = (ViewSelection)sel;

		if (fsel.getSource() instanceof SelectionTarget)
			selectionHandler.select((SelectionTarget)fsel.getSource());
	}

	/**
	 * Listen to the status changes
	 *
	 * @param status see {@link DirtyState}
	 */
	public void statusChanged(DirtyState status)
	{
		for (int i = 0; i < statusListeners.size(); i++) {
			//notify the status listeners
			StateListener sl = (StateListener)statusListeners.get(i);
			sl.statusChanged(status);
		}
	}

	/**
	 * Menu action that saves the settings and exits
	 */
	public class SaveAction extends BaseAction
	{
		public SaveAction(MenuEntry e)
		{
			super(e);
		}

		@Override
		public void perform(Action a)
		{
			saveSettings(true);
		}
	}

	/**
	 * Used to save settings in such a way that the app can exit immediately.
	 */
	public boolean saveSettings(boolean checkAllModels)
	{
		// On confirmation the process exits inside exitApplication.
		if (projectActions.confirmClose(checkAllModels)) {
			exitApplication();

			return true;
		}

		return false;
	}

	public void exitApplication()
	{
		//save settings
		HeadwayLogger.info("Saving settings to " + application.getOptions().getFile());

		application.getPersistenceManager().saveAll();
		try {
			// A failed settings save is reported, but the exit still goes ahead.
			application.getOptions().save();
		} catch (IOException ex) {
			String msg = "Error saving application settings (file " +
					application.getOptions().getFile() +
					")";

			application.getMessenger().showError(msg, ex);
		}
		try {
			Thread.sleep(200);
		} catch (Exception ex) {};

		LicenseSettings settings = (LicenseSettings)application.getProperty((Object) "licenses");
		// The license is released before the process exits.
		settings.release();

		HeadwayLogger.info("Bye bye");

		//time to go
		System.exit(0);
	}

	/**
	 * Check for a valid publisher license, telling the user if there is none.
	 */
	public boolean checkPublisherLicense()
	{
		LicenseSettings settings = (LicenseSettings)getApplication().getProperty((Object) "licenses");
		if (settings.hasProperty(Branding.getBrand().getBrandedFeature("publisher")))
			return true;

		String msg = "<html><b>Licensing problem</b><br><br>The operation cannot be performed because you do not have a valid <b>Publisher</b> license<br><br><font color=red>"
				+ settings.getStatusMessage("publisher") + "</font><br><br>"
				+ "See <b>Help/About</b> for contact and purchase information";
		getApplication().getMessenger().showMessage(msg);
		return false;
	}

	/**
	 * Access to handle snapshot comparison processing
	 */
	private class SnapshotCompareTask extends BackgroundTask
	{

		final Snapshot snapshot;

		SnapshotCompareTask(Snapshot to)
		{
			this.snapshot = to;
		}

		@Override
		protected void execute() throws Exception
		{
			// The model is rechecked on the task thread. CompareJob keeps its own reference, so
			// loading another model mid-compare does not retarget the job.
			if (model != null && model.getBuilder() != null) {
				CompareJob compareJob = new CompareJob(model, snapshot);
				getWorkspace().getJobManager().run(compareJob);

				comparedSnapshot = snapshot;

				SwingUtils.invokeLater(new Runnable() {
					public void run()
					{
						projectActions.refreshState();

						fireProjectCompared();
						// The info dialog appears only when a comparison starts, not when one is
						// cleared.
						if (snapshot != null) {
							showComparisonInfo();
						}
					}
				});

			}
		}

		private void showComparisonInfo()
		{
			String purple = ColorParser.toHex(Palette.purpleColors[0]);

			ErrorDialog ed = new ErrorDialog("What's new?", getApplication().getFrame());
			ed.show("<html>This feature performs structural difference to highlight what is new in the current model compared to " + snapshot.getShortName() + "<br><br>"
					+ "New items and new dependencies are highlighted <b><font color=" + purple + ">like this</font></b>. Items "
					+ "that contain new items are highlighted <font color=" + purple + ">like this</font><br><br>"
					+ "Use the <b>Design changes</b> notable in the Composition perspective to get a list of all "
					+ "the places where new <br>high-level dependencies have been added.<br><br>"
					+ "When you are finished, select the menu item <b>Project/Clear</b> to remove the highlights"
					, getApplication().getOptions(), "msg-comparison-info");
		}

	}

	/**
	 * Access to run a comparison job on the snapshot specified.
	 */
	private class CompareJob extends Job
	{
		final ProjectSource model;
		final Snapshot snapshot;

		/**
		 * @param ps
		 * @param snapshot
		 *            the snapshot to compare to, or null to revert to normal
		 */
		CompareJob(ProjectSource ps, Snapshot snapshot)
		{
			super("Compare snapshot", true, true);
			this.model = ps;
			this.snapshot = snapshot;
		}

		@Override
		protected Object execute() throws Exception
		{
			JobEvent jev;

			jev = new JobEvent(this, "Preparing comparison...");
			// The started and finished events cover only the switch of the builder into comparing
			// mode; the snapshot is read afterwards.
			fireStarted(jev);

			//tell the builder to do a comparison build
			model.getBuilder().setComparing(snapshot != null);

			fireFinished(jev);

			if (snapshot != null) {
				//ready the reader
				XBReader reader = snapshot.getModelSpace()
						.getXBReaderWriter()
						.getReader();

				// Starts as null so the finally block can run even if openStream throws.
				InputStream is = null;
				//get the base stream
				try {
					is = snapshot.getXBaseComponent(snapshot.isLiteView()).openStream();

					model.getBuilder().compareWith(reader.read(is, null));
				} catch (Exception ex) {
					// Logged and rethrown so the job itself fails.
					HeadwayLogger.logStackTrace(ex);
					throw ex;
				} finally {
					StreamUtil.closeQuietly(is);
				}
			}

			//hand each component to the views that show its comparison
			Selector slicer;
			ModelComponent src;
			ModelComponent[] basemds = model.getComponents();
			for (int i = 0; i < basemds.length; i++) {
				src = basemds[i];

				//tell collaboration...
				if (src.view == getWorkspace().getLanguage().getDefaultViewBuilder()) {
					if (collabHolder.getCollaborationView() != null) {
						slicer = getWorkspace().getLanguage().getCollaborationSlicer();
						collabHolder.getCollaborationView().setCollaborationData(slicer, src);
					}
				}

				//notify codemap
				if (src.view == getWorkspace().getLanguage().getCodemapViewBuilder()
						&& codemapBrowser.getCodemapView() != null) {
							slicer = getWorkspace().getLanguage().getCodemapSlicer();
							codemapBrowser.getCodemapView().setCollaborationData(slicer, src);
						}
			}
			// Refreshes once, after every component's tags and view data are updated.
			getCollabHolder().refreshCollaboration(this);
			getCodemapBrowser().refreshCodemap(this);

			return model;
		}

	}
	
	
	/**
	 * Handle memory errors
	 */
	private class MemoryErrorHandler extends MemoryMonitor
	{
		/**
		 * Uses the workspace field, so this must be constructed after the workspace is assigned in
		 * the ProjectBrowser constructor.
		 */
		MemoryErrorHandler()
		{
			super(workspace.getLanguage());
		}

		@Override
		public void onProgressStart(final ProgressJob job)
		{
			try {
					// Blocks the job thread on the modal dialog, then cancels the job. Help is
					// queued with invokeLater so it opens after the dialog closes.
					SwingUtilities.invokeAndWait(new Runnable()

					{
						public void run()
						{

							StringBuffer msg = new StringBuffer();
							msg.append("The model that you are attempting to load requires more memory than is currently assigned to this application.");
				
							msg.append("\n\n");
							msg.append("See the help documentation for more information about memory management issues.");
				
							JOptionPane.showMessageDialog(getApplication().getFrame(), msg.toString(), "Insufficient Memory", JOptionPane.INFORMATION_MESSAGE);
				
							//stop processing
							job.getJob().cancel();
				
							//show help
							SwingUtilities.invokeLater(new BackgroundTask()
							{
								@Override
								public void execute()
								{
									// show help docs...
									getWorkspace().getHelp().showTopic("memory-management");
								}
							});
						}
					});
			
			} catch (Exception ex) {
				getApplication().getMessenger().showError("Unexpected error", ex);
			}
			
		}

	}
	

	private final ApplicationContext application;
	private final Workspace workspace;
	private final ProjectActions projectActions;
	private final Subgraph selectionHandler;

	private BrowserActionsWindowlet browserPanel;
	/**
	 * Collaboration view on this browser
	 */
	private final CollabHolder collabHolder;

	/**
	 * The codemap holder
	 */
	private final CodemapHolder codemapHolder;

	/**
	 * The codemap browser
	 */
	private final CodemapBrowser codemapBrowser;
	

	/**
	 * Memory exception handler
	 */
	private final MemoryErrorHandler memoryErrorHandler;
	
	/**
	 * Model state tracking
	 */
	private final RepositoryContext modelStatusTracker;

	/**
	 * The registered model listeners
	 */
	private final List modelListeners = new ArrayList();

	/**
	 * The registered project listeners
	 */
	private final List projectListeners = new ArrayList();

	/**
	 * The perspective listeners
	 */
	private final List perspectiveListeners = new ArrayList();

	/**
	 * The status listeners
	 */
	private final List statusListeners = new ArrayList();

	/**
	 * The current model
	 */
	private ProjectSource model = null;

	/**
	 * The current compare model
	 */
	private Snapshot comparedSnapshot = null;

	/**
	 * Track memory use
	 */
	private MemoryTracker memTracker;


}
