/*
 * Holds the application-wide state: project, program directory, resources, icon theme, toolbar and
 * layout factories, error dialog, frame, options and a free-form property map. Setters called with
 * fire=true build the next object from the value just set. setAppDir creates Resources,
 * setResources builds an IconCache theme, setTheme builds an ActionFactory, and setToolbarModel
 * builds a ComponentFactory. Two steps depend on call order: setFrameHandler and setProject read
 * the current frame. isLicensed also needs the "licenses" property stored through setProperty
 * before its first call.
 */
package com.miretra.widgets.app;

import com.miretra.brands.Branding;
import com.miretra.util.Resources;
import com.miretra.util.frames.ManagedFrame;
import com.miretra.util.frames.Subgraph;
import com.miretra.util.license.LicenseSettings;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.ComponentFactory;
import com.miretra.widgets.icons.IconCache;
import com.miretra.widgets.icons.Palette;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class ApplicationContext implements Options {

    private Project project;

    /**
     * Attached to the application frame only when set after that frame, see setFrameHandler.
     */
    private Subgraph frameHandler;

    private Resources resources;

    private Palette theme;

    private ActionFactory toolbarModel;

    private ComponentFactory layoutModel;

    private ErrorDialog messages;

    private File appDir;

    private JFrame frame;

    private com.miretra.util.options.Options options;

    /**
     * Receives this context at construction, so it exists before any setter has run.
     */
    private final PersistenceManager persistenceManager = new PersistenceManager(this);

    private int iconHints = 0;

    /**
     * Raw map: keys and values of any type, and a missing key reads back as null.
     */
    private Map properties = new HashMap();

    private boolean licensed = false;

    /**
     * licensed is meaningful only once this is true, and both are written only by isLicensed.
     */
    private boolean licenseChecked = false;

    private final com.miretra.util.events.EventBus eventBus = new com.miretra.util.events.EventBus();

    public ApplicationContext() {

        this.messages = new ErrorDialog();

        // Placeholder title until setProject replaces it with the project name.
        this.messages.setTitle("<Untitled Application>");

    }

    public Project getProject() {

        return project;

    }

    /**
     * With fire=false, or a null project, only the field changes and the dialog keeps its old
     * title and frame.
     */
    public void setProject(Project newProject, boolean fire) {

        project = newProject;

        if (project != null && fire) {

            // update messages

            messages.setTitle(project.getName());

            getProperty(new ProjectEvent(this));

            // The dialog takes whatever frame is set now, so setFrame must be called first or the
            // dialog keeps a null or stale frame.
            messages.setFrame(getFrame());

        }

    }

    public File getAppDir() {

        return appDir;

    }

    /**
     * value must be non-null, since isDirectory is called on it first. A missing directory only
     * shows an error, and the field and the resource cascade are still set.
     */
    public void setAppDir(File value, boolean fire) {

        // checks

        if (!value.isDirectory() || !value.exists()) {

            messages.showError("A critical error has occurred during startup - the application program directory could not be located!");
        }

        appDir = value;

        // Publishes the absolute path to any code running in the same JVM.
        System.setProperty("structure101.app.dir", appDir.getAbsolutePath());

        // populate dependencies

        if (appDir != null && fire) setResources(Resources.create(appDir), true);


    }

    /**
     * Static method for returning the user's working directory
     */
    public static File getUserDir() {

        return new File(System.getProperty("user.dir"));

    }


    public void setFrameHandler(Subgraph frameHandler) {

        this.frameHandler = frameHandler;

        // set for app frame

        if (frameHandler != null && frame != null && (frame instanceof ManagedFrame)) {

            // setFrame does not attach, so the frame must already be set when this runs, or it is
            // never attached here.
            frameHandler.attachFrame((ManagedFrame) frame);

        }

    }

    public Subgraph getFrameHandler() {

        return frameHandler;

    }

    /**
     * Checks the license details once and caches the result.
     */
    public boolean isLicensed() {

        if (!licenseChecked) {

            // A missing entry throws rather than reporting unlicensed. The outcome, false
            // included, is cached, so later changes to these settings are not seen.
            LicenseSettings s = (LicenseSettings) getProperty("licenses");

            if (s == null) throw new IllegalStateException("No license space!?");

            String f = Branding.getBrand().getBrandedFeature(Branding.getBrand().getClientFeature());

            // When the feature is disabled, licensed stays false.
            if (s.isEnabled(f)) {

                licensed = s.matchesFlag(f, 90);

            }

            licenseChecked = true;

        }

        return licensed;

    }

    public Resources getResources() {

        return resources;

    }

    /**
     * Sets the resources and, if requested, the theme built from them.
     */
    public void setResources(Resources r, boolean fire) {

        resources = r;

        // populate dependencies

        if (resources != null && fire) {

            // Theme icons are loaded from the "/images/" location inside the resources.
            setTheme(new IconCache(resources.resolve("/images/")), true);

        }

    }

    public InputStream openStream(String s) throws FileNotFoundException {

        // check extension directory

        File f = new File(getAppDir(), s);

        // A file under appDir wins over a bundled resource of the same name. If appDir is null,
        // new File(null, s) resolves s against the working directory.
        if (f.exists()) {

            return new FileInputStream(f);

        }

        // fall back to the resources

        if (resources == null) throw new FileNotFoundException(s);

        return resources.openStream(s);

    }

    public URL getResource(String s) throws FileNotFoundException, MalformedURLException {

        // check extension directory

        File f = new File(getAppDir(), s);

        // Same lookup order as openStream, returning a file: URL when the local file exists.
        if (f.exists()) {

            return f.toURI().toURL();

        }

        // fall back to the resources

        if (resources == null) throw new FileNotFoundException(s);

        return resources.getUrl(s);

    }

    /** @return the parts of the program that hear the application's events */
    public com.miretra.util.events.EventBus getEventBus() {
        return eventBus;
    }

    public Palette getTheme() {

        return theme;

    }

    public void setTheme(Palette theme, boolean fire) {

        this.theme = theme;

        // populate dependencies

        if (theme != null && fire) {

            setToolbarModel(new ActionFactory(theme), true);

        }

    }

    public ActionFactory getToolbarModel() {

        return toolbarModel;

    }

    public void setToolbarModel(ActionFactory toolbarModel, boolean fire) {

        this.toolbarModel = toolbarModel;

        // populate dependencies

        if (toolbarModel != null && fire) {

            // End of the cascade: setLayoutModel takes no fire flag and builds nothing further.
            setLayoutModel(new ComponentFactory());

        }

    }

    public ComponentFactory getLayoutModel() {

        return layoutModel;

    }

    public void setLayoutModel(ComponentFactory layoutModel) {

        this.layoutModel = layoutModel;

    }

    public ErrorDialog getMessenger() {

        return messages;

    }

    public void setMessages(ErrorDialog applicationMessages) {

        this.messages = applicationMessages;

    }

    /**
     * @return the application's options, saved on exit
     */
    public com.miretra.util.options.Options getOptions() {

        return options;

    }

    public void setOptions(com.miretra.util.options.Options options) {

        this.options = options;

    }

    /**
     * @return the bits that say how item icons are drawn
     */
    public int getIconHints() {

        return iconHints;

    }

    /**
     * @return the parts that keep their state in the options
     */
    public PersistenceManager getPersistenceManager() {

        return persistenceManager;

    }

    public JFrame getFrame() {

        return frame;

    }

    public void setFrame(JFrame frame) {

        this.frame = frame;

    }

    public void setProperty(Object o, Object o1) {

        // An equal key replaces the earlier value.
        properties.put(o, o1);

    }

    public Object getProperty(Object o) {

        return properties.get(o);

    }

}
