/*
 * Default implementation of SeaviewApplication for language modules. A subclass must supply
 * onControllerSet and createIcon. Many optional features default to null, empty or false, and a
 * few throw UnsupportedOperationException. setController stores the browser, registers the module
 * with the application's persistence manager, then calls the subclass hook. Icons for items are
 * wrapped with a label type and application hints and shared through a registry keyed by cache
 * key. The module-icon flag is the only state saved and restored.
 */
package com.miretra.assemblies.seaview;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ViewBuilder;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ScopeFactory;
import com.miretra.foundation.model.Selector;
import com.miretra.foundation.hierarchy.slicing.KeyScheme;
import com.miretra.foundation.hierarchy.slicing.KeyedSlicer;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.xb.XBHandler;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Offenders;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.util.keys.KeyedRegistry;
import com.miretra.util.settings.Persistable;
import com.miretra.util.options.Options;
import com.miretra.util.pattern.Rule;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.app.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * <p>Abstract base class for language-specific modules. </p>
 */
public abstract class SeaviewModuleBase implements SeaviewApplication, Persistable {

    /**
     * Null until setController; getController throws while it is unset.
     */
    protected ProjectBrowser controller;
    protected boolean showModuleIcon = false;
    /**
     * Collects errors reported through addError; getErrors returns this live list.
     */
    private List errors = new ArrayList();

    /**
     * Wrapped icons keyed by cache key, filled by getCachedIcon.
     */
    private final KeyedRegistry iconCache = new KeyedRegistry();

    public final void setController(ProjectBrowser pb) {

        controller = pb;

        // Registration with the persistence manager happens only for a non-null controller, but
        // onControllerSet runs either way.
        if (controller != null) {
            controller.getApplication().getPersistenceManager().addPersistable(this);
        }

        onControllerSet();

    }


    protected abstract void onControllerSet();


    public final ProjectBrowser getController() {

        if (controller == null)
            throw new IllegalStateException("Controller not set yet!");

        return controller;

    }


    public final boolean hasController() {
        return controller != null;
    }


    public String flattenToEntityActionName() {
        return "Flatten to entity";
    }


    public String flattenToLeafFolderActionName() {
        return "Flatten to leaf folder";
    }


    /**
     * @return display text for 'no model' message
     */
    public String getEmptyMessage() {
        return "<html>Nothing to display.";
    }


    /**
     * @return null by default
     */
    public XBHandler getXBReaderWriter() {
        return null;
    }


    /**
     * @return null by default
     */
    public Rule getExpressionFactory() {
        return null;
    }


    /**
     * @return null by default
     */
    public Rule getTransformationsFactory() {
        return null;
    }


    public Dicer[] getDicers() {
        return new Dicer[0];
    }


    public LayeringModel getPatternProvider() {
        return null;
    }


    /**
     * The scopes of the items, such as "module"; none unless a subclass has them.
     */
    public ScopeFactory getScopeFactory() {
        return null;
    }


    public Selector newSlicer(KeyScheme keyScheme) {
        return new KeyedSlicer(keyScheme);
    }


    public Selector getCodemapSlicer() {
        return getCollaborationSlicer();
    }


    public MenuEntry findAction(String actionName) {

        // Needs a controller to be set. Returns the browser's own action of that name, or null.
        MenuEntry standardAction = controller.getBrowser().getAction(actionName);
        if (standardAction != null)
            return standardAction;


        return null;

    }


    public String getSubtitle() {
        return null;
    }


    public void handleEvent(BrowserEvent event) throws Exception {
        // no op
    }


    public String getDisplayName(String base) {
        // E.g. base "Metrics" gives "Metrics for " followed by this module's display name.
        return base + " for " + getDisplayName();
    }


    public String getDisplayName(String base, String suffix) {
        return base + " " + suffix + " for " + getDisplayName();
    }


    public String getStatus() {
        return null;
    }


    public Version getViewSettings() {
        return SeaviewGlobals.version;
    }


    public ViewBuilder getDefaultViewBuilder() {
        // The first entry of getViewBuilders is taken as the default.
        return getViewBuilders()[0];
    }


    public ViewBuilder getViewBuilder(String name) {

        // Matches labels ignoring case and throws NoSuchElementException when none match.
        ViewBuilder[] all = getViewBuilders();
        for (int i = 0; i < all.length; i++)
            if (all[i].getLabel().equalsIgnoreCase(name))
                return all[i];

        throw new NoSuchElementException("No view builder called " + name);

    }


    public Dicer getDicer() {

        // Returns the first dicer. The default empty array makes this throw.
        Dicer[] all = getDicers();
        if (all == null || all.length == 0)
            throw new UnsupportedOperationException(
                    "LanguagePack for " + getDisplayName() + " does not seem to support dicers"
            );

        return all[0];

    }


    public boolean isDefaultViewBuilder(ViewBuilder builder) {

        // Compares exact runtime classes, so an instance of a subclass of the default builder's
        // class does not match.
        Class def = getDefaultViewBuilder().getClass();
        return builder.getClass() == def;

    }


    public boolean isCodemapViewBuilder(ViewBuilder builder) {

        Class cm = getCodemapViewBuilder().getClass();
        return builder.getClass() == cm;

    }


    public Graph slice(ModelComponent item, boolean rich) throws Exception {
        // Builds the graph with the collaboration slicer.
        return item.createGraph(getCollaborationSlicer(), rich);
    }


    public boolean canPersistOffenders() {
        return false;
    }


    public Offenders getOffenders(ModelComponent node, Metric tms) throws Exception {
        return null;
    }


    public double getDefaultSplitRatio() {
        return .65;
    }


    public boolean customSetupRequired() {
        return false;
    }


    public void performCustomSetup() {
        throw new UnsupportedOperationException();
    }


    public Object newKeyForTypeAndPattern(String type, Element2 me, String pattern, boolean merged) {
        throw new UnsupportedOperationException();
    }


    public boolean getShowModuleIcon() {
        return showModuleIcon;
    }


    public void setShowModuleIcon(boolean showModuleIcon) {
        this.showModuleIcon = showModuleIcon;
    }


    public void save(Options node) {
        // Key "show.module.icon"; restore defaults it to false when absent.
        node.putBoolean("show.module.icon", showModuleIcon);
    }


    public void restore(Options node) {
        showModuleIcon = node.getBoolean("show.module.icon", false);
    }


    protected void shutdown() {
        // Without a controller the process ends at once with status 1.
        if (hasController())
            getController().exitApplication();
        else
            System.exit(1);
    }


    public String getModuleName() {
        return getSymbolicName();
    }


    public final Icon getIcon(Element2 el) {
        return getCachedIcon(el, false);
    }


    /**
     * <p>Creates and caches an icon for the given item. </p>
     *
     * @param me       the item for which to get an icon
     * @param selected whether, when rendered, the icon will be in the
     *                 'selected' state
     * @return an icon
     */
    public final Icon getCachedIcon(Element2 me, boolean selected) {

        // createIcon runs on every call, even when a cached icon is found.
        ImageIcon rawIcon = createIcon(me, selected);

        final int type = LabelHelper.getLabelType(me);
        final int hints = controller.getApplication().getIconHints();

        LabelHelper icon = new LabelHelper(rawIcon, type, hints);

        LabelHelper lkp = null;

        try {
            // A failed key lookup is logged and treated as a miss.
            final String hash = icon.getCacheKey();
            lkp = (LabelHelper) iconCache.lookupByKey(hash);
        } catch (Exception e) {
            HeadwayLogger.warning("Icon not found for hn: " + me.toString());
        }

        // On a hit the cached instance is returned and the newly built one is dropped.
        if (lkp != null) {
            icon = lkp;
        } else {

            // On a miss, an icon is cached only when it has a key and a raw image; otherwise it is
            // returned uncached.
            if (icon != null && icon.getCacheKey() != null && rawIcon != null) {
                iconCache.register(icon);
            }

        }

        return icon;

    }


    protected abstract ImageIcon createIcon(Element2 me, boolean selected);


    public String[] getAdditionalFilePicker() {
        return null;
    }


    public JPanel getCustomisedAboutBox() {
        return null;
    }


    public String[] getFolderStrings() {
        // Three strings; getNativeIcon returns the first of these.
        return new String[]{
                "Folder", "add-folder.gif", "Folders"
        };
    }


    public String[] getAddEntityStrings() {
        return new String[]{
                "Entity", "cell-new.gif", "Entities"
        };
    }


    public String[][] getSliceDefinitions() {
        return new String[][]{
                new String[]{"All", "bundle.gif", "Show default hierarchy"},
                new String[]{"By container", "folder-slice.gif", "Show container slice"},
                new String[]{"By item", "file-slice.gif", "Show item slice"},
        };
    }


    public String getItemsLabel() {
        return "items";
    }


    public void addError(Throwable e) {
        errors.add(e);
    }


    public List getErrors() {
        return errors;
    }


    public List getLevelInfo() {
        return null;
    }


    /**
     * The default reports false and leaves violationStatuses untouched.
     */
    public boolean generateViolationData(ModelComponent drilledAssembly, List violationStatuses, String assemblyDependencyName, String stackViolationName, String breakCycleName, String staleXsName, String freshXsName, String leavesError, String staleTargets) {

        return false;

    }


    /**
     * <p>Returns module icon location relative to tool icons folder. </p>
     *
     * @return <code>symbolicName</code> + <code>/module_general.gif</code> by
     * default
     */
    public String getModuleIconPath() {
        // E.g. symbolic name "abc" gives "abc/module_general.gif".
        return getSymbolicName() + "/module_general.gif";
    }


    public String getNativeIcon() {
        // With the default getFolderStrings this returns "Folder".
        return getFolderStrings()[0];
    }


}
