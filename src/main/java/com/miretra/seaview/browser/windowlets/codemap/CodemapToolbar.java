/*
 * Builds the codemap windowlet's toolbar and view menu in one constructor pass: edit buttons, the
 * slice toggle, the dependency, orphan, auto-group and composition controls, the architecture,
 * export and child-graph buttons, and last the filter buttons, so toolbar order follows call
 * order. Each drop-down entry gets its own BaseAction handler. When a handler changes its
 * drop-down's selection, it first swaps in NoOpAction, so the selection change does not run the
 * handler again. Handlers act through the shared windowlet, browser and compositionModes, applying
 * groupings and compositions through the windowlet's doUndoPartitioning and doUndoComposition.
 * Outside callers use updateToggleStates and setControlsEnabled to mirror a page's settings and to
 * switch the controls on or off together.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.grouping.ClusterGrouping;
import com.miretra.foundation.grouping.Layering;
import com.miretra.foundation.grouping.TaggedGrouping;
import com.miretra.foundation.partitioning.Partitioner;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.operation.CreateModelOp;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.model.TypedNodeMatcher;
import com.miretra.foundation.selector.ClassNodeFilter;
import com.miretra.foundation.selector.DefaultFilter;
import com.miretra.foundation.selector.FilterPair;
import com.miretra.foundation.hierarchy.composition.Composition;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.seaview.browser.common.ExportHandler;
import com.miretra.seaview.browser.BrowserActions;
import com.miretra.seaview.pages.CodemapPage;
import com.miretra.widgets.actions.ComponentFactory;
import com.miretra.widgets.actions.DropDownToggleButton;
import com.miretra.widgets.actions.EntryHandler;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.NoOpAction;
import javax.swing.JButton;
import com.miretra.widgets.graphics.image.ImageExporter;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class CodemapToolbar {

    /**
     * Taken from the windowlet's getToolBar; every control built here is appended after whatever
     * it already holds.
     */
    protected final JToolBar toolBar;

    /**
     * This and the following checkbox items go into the menu passed to the constructor, not the
     * toolbar; each wraps one of the windowlet's GUI actions, and updateToggleStates copies their
     * checked state from a CodemapPage.
     */
    final JCheckBoxMenuItem showHiddenItem;

    final JCheckBoxMenuItem showLabelsItem;

    final JCheckBoxMenuItem showChildGraphItem;

    final JCheckBoxMenuItem showBordersItem;

    final JCheckBoxMenuItem showOverviewItem;

    final JCheckBoxMenuItem compositionItem;

    /**
     * Enables or disables all toolbar controls together. The architecture button is enabled only
     * when the project also has architecture diagrams. The overview and composition menu items are
     * not changed here.
     */
    public void setControlsEnabled(boolean b) {
        showHiddenItem.setEnabled(b);
        showChildGraphItem.setEnabled(b);
        showLabelsItem.setEnabled(b);
        showBordersItem.setEnabled(b);
        orphanToggle.setEnabled(b);
        toggleButton.setEnabled(b);
        dependenciesMenu.setEnabled(b);
        compositionMenu.setEnabled(b);
        autoGroupMenu.setEnabled(b);
        exportButton.setEnabled(b);
        childGraphButton.setEnabled(b);
        // The architecture button also needs a non-null collaboration runtime, the same condition
        // without which CreateArchitectureAction does nothing, so with no runtime it stays
        // disabled even when b is true.
        createArchitectureButton.setEnabled(b && app.getCollabHolder().getRuntime() != null);
    }

    final AbstractButton orphanToggle; // orphan/orphan groups

    final AbstractButton toggleButton; // slice/unslice

    /**
     * Each drop-down is built from its first MenuEntry and receives further entries through
     * addEntry; the actions below drive its selected state and, through setActionAsync, which
     * entry it carries.
     */
    final DropDownToggleButton autoGroupMenu;

    final DropDownToggleButton compositionMenu;

    final DropDownToggleButton dependenciesMenu;

    final JButton exportButton;

    final JButton createArchitectureButton;

    final JButton childGraphButton;

    private final CodemapDiagramViewerWindowlet windowlet;

    /**
     * Kept as fields, unlike the other auto-group entries, which exist only as locals in the
     * constructor.
     */
    final MenuEntry tanglesAndClustersAction;

    final MenuEntry tanglesAction;

    protected final ProjectBrowser app;

    /**
     * Indexed by CompositionAction's mode, so each second constructor argument equals its array
     * index; mode 0, "Default", is the one that clears the composition instead of selecting the
     * drop-down.
     */
    final Composition compositionModes[] = new Composition[] { new Composition("Default", 0),
            new Composition("Class mapping", 1),
            new Composition("Type mapping", 2) }; 

    /**
     * Only the slice toggle and the checkbox items are updated; the drop-downs, the orphan toggle
     * and the windowlet's own overview and exclamation items keep their state.
     */
    public void updateToggleStates(CodemapPage cpage) {
        toggleButton.setSelected(cpage.isSliced());
        showHiddenItem.setSelected(cpage.isShowHidden());
        showChildGraphItem.setSelected(cpage.isShowChildGraph());
        showLabelsItem.setSelected(cpage.isShowLabels());
        showBordersItem.setSelected(cpage.isShowBorders());
        showOverviewItem.setSelected(cpage.isShowOverview());
        compositionItem.setSelected(cpage.isShowComposition());
    }
    
    /**
     * Returns a new Insets on each call (1 top and bottom, 2 left and right), so no two borders
     * share one mutable instance; plain buttons get it as an empty border, while toggles and
     * drop-downs get 1-pixel margins instead.
     */
    private Insets buttonInsets()
    {
        return new Insets(1, 2, 1, 2);
    }

    /**
     * app and toolBar must be assigned before addEditButtons runs, since that method reads both;
     * every final field is assigned here, in the order its control appears.
     */
    public CodemapToolbar(CodemapDiagramViewerWindowlet windowlet, JMenu menu) {
        app = windowlet.getBrowser();
        toolBar = windowlet.getToolBar();
        this.windowlet = windowlet;

        // Edit buttons come first so they sit leftmost; this runs before the other final fields
        // are set and reads only app and toolBar.
        addEditButtons();
        
        // slice/unslice
        toggleButton = app.getApplication().getLayoutModel().createToggleButton(
                windowlet.getGuiActions().sliceAction.getAction(), true);
        windowlet.getGuiActions().sliceAction.bindButton(toggleButton);
        toggleButton.setMargin(new Insets(1, 1, 1, 1));
        toolBar.add(toggleButton);

        // show dependencies menu
        MenuEntry mentry = app.getApplication().getToolbarModel().createAction("Hide dependencies",
                "dependencies-none.gif", "Don't show any dependencies");
        // Mode 0 hides all dependencies; the entries below pass 2 (on or by selected), 3 (between
        // selected) and 1 (all), so menu order differs from mode order, and this hide entry is the
        // one the drop-down is built from.
        BaseAction maction = new DependencyAction(mentry, 0);
        mentry.setHandler(maction);
        // Entry shortcuts here and below are Alt plus a letter registered on windowlet.mapWidget,
        // not on the toolbar: H, S, B and D for the four dependency modes.
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);

        dependenciesMenu = new DropDownToggleButton(mentry,
                "Show dependencies...");
        dependenciesMenu.setMargin(new Insets(1, 1, 1, 1));
        toolBar.add(dependenciesMenu);

        mentry = app.getApplication().getToolbarModel().createAction("Show dependencies on selected",
                "on-selected.gif", "Show only dependencies on/by selected items");
        maction = new DependencyAction(mentry, 2);
        mentry.setHandler(maction);
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        dependenciesMenu.addEntry(mentry);

        mentry = app.getApplication().getToolbarModel().createAction(
                "Show dependencies between selected",
                "between-selected.gif",
                "Show only dependencies between selected items");
        maction = new DependencyAction(mentry, 3);
        mentry.setHandler(maction);
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);

        dependenciesMenu.addEntry(mentry);

        mentry = app.getApplication().getToolbarModel().createAction("Show all dependencies",
                "all-dependencies.gif", "Show all dependencies");
        maction = new DependencyAction(mentry, 1);
        mentry.setHandler(maction);
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_D,
                InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        dependenciesMenu.addEntry(mentry);

        toolBar.addSeparator();

        // *** group orphans menu
        OrphanGroupAction ogaction = new OrphanGroupAction();
        // The toggle is bound to OrphanGroupAction, whose perform sets the button's selection
        // directly after flipping its flag.
        orphanToggle = app.getApplication().getLayoutModel().createToggleButton(
                ogaction.getAction(), true);
        ogaction.bindButton(orphanToggle);
        orphanToggle.setMargin(new Insets(1, 1, 1, 1));
        toolBar.add(orphanToggle);

        // *** auto-group menu
        // no grouping
        mentry = app.getApplication().getToolbarModel().createAction("No grouping",
                "groupTaggedPlus.gif", "No grouping");

        // A plain Layering is what AutoGroupAction.perform treats as no grouping: it is applied
        // and the drop-down is deselected rather than selected.
        maction = new AutoGroupAction(mentry, new Layering());
        mentry.setHandler(maction);
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        autoGroupMenu = new DropDownToggleButton(mentry, "Select auto-group...");
        autoGroupMenu.setMargin(new Insets(1, 1, 1, 1));
        toolBar.add(autoGroupMenu);

        // tangles + cohesive clusters
        tanglesAndClustersAction = app.getApplication().getToolbarModel().createAction(
                "Tangles and cohesive clusters", "groupClustersTangles.gif",
                "Auto-group both cohesive clusters and tangled items");

        // The three ClusterGrouping entries differ only by constructor flags: none for tangles and
        // clusters (Alt+U), false for tangles (Alt+A), and true, false for cohesive clusters
        // (Alt+V).
        maction = new AutoGroupAction(tanglesAndClustersAction, new ClusterGrouping());
        tanglesAndClustersAction.setHandler(maction);
        tanglesAndClustersAction.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        autoGroupMenu.addEntry(tanglesAndClustersAction);

        // tangles
        tanglesAction = app.getApplication().getToolbarModel().createAction("Tangles",
                "groupTangles.gif", "Auto-group tangled items");

        maction = new AutoGroupAction(tanglesAction,
                new ClusterGrouping(false));
        tanglesAction.setHandler(maction);
        tanglesAction.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        autoGroupMenu.addEntry(tanglesAction);

        // cohesive clusters
        mentry = app.getApplication().getToolbarModel().createAction("Cohesive clusters",
                "groupClusters.gif",
                "Auto-group cohesive clusters (only kicks in when there are many items at a single scope)");

        maction = new AutoGroupAction(mentry, new ClusterGrouping(true,
                false));
        mentry.setHandler(maction);
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        autoGroupMenu.addEntry(mentry);

        // tagged
        mentry = app.getApplication().getToolbarModel().createAction("Tagged items",
                "groupTagged.gif", "Auto-group tagged items");

        // TaggedGrouping(true) is the tagged-items entry on Alt+T; the TaggedGrouping(false) entry
        // below adds enclosed untagged items and gets no shortcut.
        maction = new AutoGroupAction(mentry, new TaggedGrouping(true));
        mentry.setHandler(maction);
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        autoGroupMenu.addEntry(mentry);

        // tagged plus
        mentry = app.getApplication().getToolbarModel().createAction(
                "Tagged items plus any enclosed untagged items",
                "groupTaggedPlus.gif",
                "Auto-group tagged items plus any enclosed untagged items");

        maction = new AutoGroupAction(mentry, new TaggedGrouping(false));
        mentry.setHandler(maction);
        autoGroupMenu.addEntry(mentry);

        // end auto-group menu

        // **** composition modes
        String names[][] = CodemapOptions.getCompositionNames();
        mentry = app.getApplication().getToolbarModel().createAction(names[0][0], names[0][1], names[0][2]);
        maction = new CompositionAction(mentry, 0);
        mentry.setHandler(maction);
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        compositionMenu = new DropDownToggleButton(mentry, "Select composition...");
        compositionMenu.setMargin(new Insets(1, 1, 1, 1));
        toolBar.add(compositionMenu);

        mentry = app.getApplication().getToolbarModel().createAction(names[2][0], names[2][1],
                names[2][2]);
        maction = new CompositionAction(mentry, 2);
        mentry.setHandler(maction);
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        compositionMenu.addEntry(mentry);

        mentry = app.getApplication().getToolbarModel().createAction(names[1][0], names[1][1],
                names[1][2]);
        maction = new CompositionAction(mentry, 1);
        mentry.setHandler(maction);
        mentry.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, InputEvent.ALT_DOWN_MASK), windowlet.mapWidget);
        compositionMenu.addEntry(mentry);

        toolBar.addSeparator();

        // *** create architecture button
        CreateArchitectureAction caaction = new CreateArchitectureAction();
        // setControlsEnabled later ties this button's enabled state to the collaboration runtime
        // as well.
        createArchitectureButton = app.getApplication().getLayoutModel().createToolBarButton(
                caaction.getAction());
        createArchitectureButton.setBorder(new EmptyBorder(buttonInsets()));
        toolBar.add(createArchitectureButton);

        // export button
        ExportLsmAction elaction = new ExportLsmAction(app.getContext(), windowlet.mapWidget);
        exportButton = app.getApplication().getLayoutModel().createToolBarButton(elaction.exportAction);
        exportButton.setBorder(new EmptyBorder(buttonInsets()));
        toolBar.add(exportButton);

        // child diagram button
        childGraphButton = app.getApplication().getLayoutModel().createToolBarButton(
                app.getBrowser().getAction("codemap-show-child-graph"));
        childGraphButton.setBorder(new EmptyBorder(buttonInsets()));
        toolBar.add(childGraphButton);
        
        // view option items in the menu
        showChildGraphItem = new JCheckBoxMenuItem(windowlet.getGuiActions().showChildGraphAction.getAction());
        windowlet.getGuiActions().showChildGraphAction.bindButton(showChildGraphItem);
        menu.add(showChildGraphItem);
        
        showHiddenItem = new JCheckBoxMenuItem(windowlet.getGuiActions().showHiddenAction.getAction());
        menu.add(showHiddenItem);
        
        showLabelsItem = new JCheckBoxMenuItem(windowlet.getGuiActions().showLabelsAction.getAction());
        menu.add(showLabelsItem);
        
        showBordersItem = new JCheckBoxMenuItem(windowlet.getGuiActions().showBordersAction.getAction());
        menu.add(showBordersItem);
        
        showOverviewItem = new JCheckBoxMenuItem(windowlet.getGuiActions().showOverviewAction.getAction());
        menu.add(showOverviewItem);
        
        // The windowlet supplies these two items itself, so the menu holds this overview item as
        // well as showOverviewItem above.
        menu.add(windowlet.getShowOverviewItem());
        menu.add(windowlet.getShowExclamationItem());

        compositionItem = new JCheckBoxMenuItem(windowlet.getGuiActions().compositionAction.getAction());
        menu.add(compositionItem);

        // Filter buttons are added after the menu items and so end the toolbar.
        addFilterButtons();
    }

    /**
     * Adds the filter buttons between two separators. Each has a shortcut on the platform's menu
     * key (Ctrl, or Command on macOS).
     */
    private void addFilterButtons() {
        List<JComponent> buttons = new ArrayList<>();
        ComponentFactory factory = app.getApplication().getLayoutModel();

        BrowserActions browserActions = app.getBrowser();
        buttons.add(new JToolBar.Separator(null));
        buttons.add(factory.createButton(
                browserActions.getAction("filter-in"),
                KeyStroke.getKeyStroke(KeyEvent.VK_I,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())));
        buttons.add(factory.createButton(
                browserActions.getAction("filter-out"),
                KeyStroke.getKeyStroke(KeyEvent.VK_T,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())));
        buttons.add(factory.createButton(
                browserActions.getAction("filter-in-tagged"),
                KeyStroke.getKeyStroke(KeyEvent.VK_A,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())));
        buttons.add(factory.createButton(
                browserActions.getAction("filter-out-tagged"),
                KeyStroke.getKeyStroke(KeyEvent.VK_D,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())));
        buttons.add(factory.createButton(
                browserActions.getAction("unfilter-contents"),
                KeyStroke.getKeyStroke(KeyEvent.VK_C,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())));
        buttons.add(factory.createButton(
                browserActions.getAction("unfilter-all"),
                KeyStroke.getKeyStroke(KeyEvent.VK_U,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())));
        buttons.add(factory.createButton(
                browserActions.getAction("filter-to-previous"),
                KeyStroke.getKeyStroke(KeyEvent.VK_B,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())));
        buttons.add(factory.createButton(
                browserActions.getAction("filter-to-next"),
                KeyStroke.getKeyStroke(KeyEvent.VK_F,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())));
        buttons.add(new JToolBar.Separator(null));

        // Every component in the list, separators included, gets the same empty border and is
        // appended in list order.
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setBorder(new EmptyBorder(buttonInsets()));
            toolBar.add(buttons.get(i));
        }
    }

    /**
     * Edit group bracketed by separators, with another between undo/redo and delete/paste; undo is
     * plain Backspace with no modifier, while redo, delete and paste use the menu key with Y, X
     * and V.
     */
    private void addEditButtons() {
        List<JComponent> buttons = new ArrayList<>();
        ComponentFactory factory = app.getApplication().getLayoutModel();

        BrowserActions browserActions = app.getBrowser();
        buttons.add(new JToolBar.Separator(null));
        buttons.add(factory.createButton(browserActions.getAction("codemap-undo"),
                KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0)));
        buttons.add(factory.createButton(
                browserActions.getAction("codemap-redo"),
                KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())));
        buttons.add(new JToolBar.Separator(null));
        buttons.add(factory.createButton(browserActions.getAction("codemap-delete"),
          KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))); 
        buttons.add(factory.createButton(browserActions.getAction("codemap-paste"), 
          KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))); 
        buttons.add(new JToolBar.Separator(null));

        for (int i = 0; i < buttons.size(); i++)
        {
            buttons.get(i).setBorder(new EmptyBorder(buttonInsets()));
            toolBar.add(buttons.get(i));
        }
    }

    /**
     * Makes entry the auto-group drop-down's current action, either through setActionAsync or at
     * once through applyAction, which needs the MenuEntry to be an Action too; then, with
     * passThrough set and the button still unselected, it selects the button.
     */
    public void applyAutoGroup(MenuEntry entry, boolean async) {
        if (async) {
            autoGroupMenu.setActionAsync(entry);
        } else {
            autoGroupMenu.applyAction((Action) entry);
        }

        // select the menu button without re-running the entry's handler
        if (autoGroupMenu.passThrough && !autoGroupMenu.isSelected()) {
            // The real handler is saved so it can be restored as soon as the selection is made.
            EntryHandler handler = entry.getHandler();
            entry.setHandler(NoOpAction.getInstance());
            autoGroupMenu.setSelected(true);
            entry.setHandler(handler);
        }
    }

    /**
     * Toggle bound to Alt+Shift+O. Performing it flips the group-orphans setting, which it keeps
     * itself; nothing in the map reads it.
     */
    public class OrphanGroupAction extends BaseAction {

        /**
         * Starts false; only perform changes it, and the bound toggle is set to match after each
         * flip.
         */
        private boolean groupOrphans = false;

        public OrphanGroupAction() {
            super(app.getApplication().getToolbarModel().createAction(
                    "Group orphans and orphan groups",
                    "groupOrphans.gif",
                    "Auto-group orphans and orphan groups (disconnected groups of items)"));

            getAction().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), windowlet.mapWidget);

        }

        @Override
        public void perform(Action arg0) {
            groupOrphans = !groupOrphans;

            // Skipped while no button is bound; the cast needs the bound button to be a
            // JToggleButton.
            if (boundButton != null)
                ((JToggleButton) boundButton).setSelected(groupOrphans);
        }
    };

    /**
     * Runs one Partitioner chosen from the auto-group drop-down; getUserObject hands out that same
     * partitioner.
     */
    public class AutoGroupAction extends BaseAction {

        private final Partitioner grouping;

        public AutoGroupAction(MenuEntry menuEntry, Partitioner partitioning) {
            super(menuEntry);
            grouping = partitioning;
        }

        @Override
        public void perform(Action arg0) {
            // Any partitioner that is a Layering takes this branch: it is applied through
            // doUndoPartitioning, then the drop-down is deselected with the handler muted so
            // deselecting does not re-enter perform.
            if (grouping instanceof Layering) {
                windowlet.doUndoPartitioning(grouping);

                // arg0 must be a MenuEntry here, whereas the other branch works on getAction().
                MenuEntry mentry = ((MenuEntry) arg0);
                EntryHandler action = ((MenuEntry) arg0).getHandler();

                mentry.setHandler(NoOpAction.getInstance());
                autoGroupMenu.setSelected(false);

                mentry.setHandler(action);

            } else {
                // The entry becomes current and, with passThrough, the button is selected; the
                // grouping is applied only if the button ends up selected, so an unselected
                // drop-down applies nothing.
                applyAutoGroup(getAction(), true);

                if (autoGroupMenu.isSelected())
                    windowlet.doUndoPartitioning(grouping);
            }
        }

        @Override
        public Object getUserObject() {
            return grouping;
        }
    };

    /**
     * Handles the composition drop-down; m_mode indexes compositionModes, and 0 restores the
     * default composition.
     */
    private class CompositionAction extends BaseAction {

        private final int m_mode;

        public CompositionAction(MenuEntry mentry, int mode) {
            super(mentry);
            m_mode = mode;
        }

        @Override
        public void perform(Action arg0) {
            if (m_mode == 0) {
                // With persistent view settings, mode 0 clears the stored composition to null;
                // other modes later store the chosen composition, or null if the drop-down ended
                // up unselected.
                if (app.getCodemapHolder().getViewSettings().isPersistent()) {
                    app.getCodemapHolder().getViewSettings()
                            .setComposition(null);
                }

                windowlet.doUndoComposition(compositionModes[m_mode]);

                // The handler is muted while deselecting, then reset to this action, the handler
                // the constructor assigned.
                this.getAction().setHandler(NoOpAction.getInstance());
                compositionMenu.setSelected(false);
                this.getAction().setHandler(this);
            } else {

                // Example, mode 2 with passThrough set: the entry becomes current, the button is
                // selected with the handler muted, compositionModes[2] ("Type mapping") is
                // applied, and with persistent settings it is stored.
                compositionMenu.setActionAsync(getAction());

                if (compositionMenu.passThrough) {
                    getAction().setHandler(NoOpAction.getInstance());
                    compositionMenu.setSelected(true);
                    getAction().setHandler(this);
                }

                if (compositionMenu.isSelected())
                    windowlet.doUndoComposition(compositionModes[m_mode]);

                if (app.getCodemapHolder().getViewSettings().isPersistent()) {
                    if (compositionMenu.isSelected())
                        app.getCodemapHolder().getViewSettings()
                                .setComposition(compositionModes[m_mode]);

                    else
                        app.getCodemapHolder().getViewSettings()
                                .setComposition(null);
                }
            }
        }

        @Override
        public Object getUserObject() {

            return compositionModes[m_mode];
        }
    };

    /**
     * Sets the map widget's dependency display mode, repaints, then syncs the drop-down's
     * selection.
     */
    private class DependencyAction extends BaseAction {

        private final int m_mode;

        public DependencyAction(MenuEntry mentry, int mode) {
            super(mentry);
            m_mode = mode;
        }

        @Override
        public void perform(Action arg0) {
            windowlet.mapWidget.getDisplayOptions()
                    .setShowDependencies(m_mode);
            windowlet.mapWidget.repaint();

            // With passThrough the button is first selected with the handler muted; for mode 0 it
            // is then deselected right away, so Alt+H leaves the drop-down unselected and draws no
            // dependencies.
            if (dependenciesMenu.passThrough) {

                getAction().setHandler(NoOpAction.getInstance());
                dependenciesMenu.setSelected(true);
                getAction().setHandler(this);
            }

            // Non-zero modes make this entry the drop-down's current one through setActionAsync.
            if (m_mode != 0)
                dependenciesMenu.setActionAsync(getAction());
            else {
                getAction().setHandler(NoOpAction.getInstance());
                dependenciesMenu.setSelected(false);
                getAction().setHandler(this);
            }
        }
    }

    /**
     * Creates an architecture diagram of the project as a copy of the displayed layering model.
     */
    private class CreateArchitectureAction extends BaseAction {

        CreateArchitectureAction() {
            super(app.getApplication().getToolbarModel().createAction(
                    "Create architecture diagram",
                    "diagram-new.gif",
                    "Create a new architecture diagram based on the displayed LSM"));
        }

        @Override
        public void perform(Action action) {
            // Returns silently when there is no collaboration runtime or no active layering model;
            // otherwise clears the codemap layering's edited state, then wraps the active
            // LayerCollection in a CreateModelOp performed through the runtime.
            MutableRuntime runtime = app.getCollabHolder().getRuntime();

            if (runtime == null || app.getCodemapBrowser().getLayering().getActiveModel() == null)
                return;

            try {
                app.getCodemapBrowser().getLayering().clearEdited();

                LayerCollection lc = app.getCodemapBrowser().getLayering().getActiveModel();

                runtime.performEdit(new CreateModelOp(runtime, lc));

            } catch (Exception e) {
                // A failure is only printed to standard error; nothing is shown to the user or
                // rethrown.
                e.printStackTrace();
            }

        }

    }

    /**
     * Exports the displayed LSM as an image or as XML.
     */
    private class ExportLsmAction extends ExportHandler {
        /**
         * exporters is inherited from ExportHandler; the image exporter is listed first and the
         * XML exporter second.
         */
        private CodemapView view;

        ExportLsmAction(BrowserContext napp, CodemapView view) {
            super(napp);

            exporters.add(new ImageExporter(view));
            // The XML exporter reads the layering model from the browser context, not from this
            // view.
            exporters.add(new XmlExporter(napp));
            this.view = view;
        }

        @Override
        public void perform(Action action) {
            // Does nothing without a view or a model; otherwise it sets the dialog title and, when
            // the model's name is not null, makes it the default file name before the inherited
            // perform runs the export.
            if (view != null && view.getModel() != null) {
                String defName = view.getModel().getName();
                exporters.setTitle("Export LSM");
                if (defName != null)
                    exporters.setFileName(defName);
                super.perform(action);
            }
        }
    }

}
