/*
 * Table of dependency violations reported by layering runtimes, with From, Weight, To and Diagram
 * columns. getCurrentRows picks either every model of the browser's collaboration runtime or only
 * the current diagram's runtime, according to the two radio buttons. It turns each violation into
 * a sorted ViolationRow and updates the row and weight counts. setRows swaps between the table and
 * a "No violations found" label, and setEnabledState greys everything out, after which refresh
 * shows no rows. The panel can live in a reusable non-modal dialog and works as a selection target
 * whose selection is the edges of the selected rows.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.layering.runtime.EdgeDependency;
import com.miretra.foundation.layering.runtime.LSRDependency;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.seaview.browser.BrowserView;
import com.miretra.seaview.browser.Fragment;
import com.miretra.seaview.browser.SelectionTarget;
import com.miretra.seaview.browser.ListHiSelection;
import com.miretra.seaview.browser.common.BrowserProviders;
import com.miretra.seaview.browser.common.tagging.TagPopupMenuBuilder;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.ItemSelectionGroup;
import com.miretra.widgets.actions.SelectionListener;
import com.miretra.widgets.clipboard.TableCopier;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.popup.TablePopupMachine;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.NumberCellRenderer;
import com.miretra.widgets.renderers.SortableTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

/**
 * A panel showing dependencies that contradict those in a layered structure report.
 * 
 */
public class ViolationsPanel extends JPanel implements SelectionListener, SelectionTarget {

    /**
     * Public, non-final titles read when each column is constructed, so changing them affects only
     * columns built afterwards.
     */
    public static String fromTitle = "From";
    public static String toTitle = "To";
    public static String weightTitle = "Weight";
    public static String diagramTitle = "Diagram";

    private JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    final CopyAction copyAction;
    final JLabel showInLabel = new JLabel("Show violations in ");
    private final JScrollPane scrollPane;
    private final JLabel emptyLabel;
    protected final BaseTableModel tableModel;
    private final SortableTable table;
    /**
     * Records whether the scroll pane (true) or the empty label (false) is currently in the
     * centre, so setRows swaps components only on a change.
     */
    private boolean hasRows = false;
    /**
     * Created on the first showDialog call and reused afterwards.
     */
    private JDialog dialog = null;
    private final String title;
    final VisibilityListener visibilityListener;
    final ActionFactory actions;

    /**
     * Supplies the runtime used in "current diagram" mode.
     */
    final DiagramView diagramScope;
    final BrowserView context;


    private JRadioButton allDiagramsButton;
    private JRadioButton currentDiagramButton;

    /**
     * When false, refresh passes null rows so the empty label shows.
     */
    private boolean enabled = true;

    /**
     * Rewritten by each row collection and reset to zero when the panel is disabled.
     */
    private JLabel rowCountLabel = new JLabel("(0)");
    private JLabel violationCountLabel = new JLabel("(0)");

    public ViolationsPanel(BrowserView context,
                           ViewSettings settings,
                           DiagramView diagramScope,
                           String title,
                           VisibilityListener listener) {
        super(new BorderLayout());

        // Must be set before copyAction is created, because the CopyAction constructor reads this
        // field.
        this.actions = context.getBrowser().getApplication().getToolbarModel();
        this.title = title;
        visibilityListener = listener;

        this.diagramScope = diagramScope;
        this.context = context;

        copyAction = new CopyAction();

        // Columns are added before the model is attached to the table.
        tableModel = new BaseTableModel(false);
        addColumns();
        table = new SortableTable(true);

        table.setModel(tableModel);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        /*
        * Put the table into a scroll pane
        */
        scrollPane = new JScrollPane(table);
        scrollPane.setBackground(Color.WHITE);
        // Matching the viewport to the table background makes the area below the last row look
        // like part of the table.
        scrollPane.getViewport().setBackground(table.getBackground());

        /*
        * Add the scroll pane to this panel.
        */
        hasRows = true;
        // The scroll pane starts in the centre, which is why hasRows is true here.
        add(scrollPane, BorderLayout.CENTER);

        /*
        * Create the "emptyLabel"
        */
        emptyLabel = new JLabel(
                "<html>No violations found.</html>");
        emptyLabel.setBackground(Color.WHITE);
        emptyLabel.setHorizontalAlignment(JLabel.CENTER);
        emptyLabel.setVerticalAlignment(JLabel.CENTER);
        emptyLabel.setOpaque(true);

        buildToolBar();
        add(toolBarPanel, BorderLayout.NORTH);


        /*
        * Add appropriate MOUSE listeners.
        */
        BrowserProviders appActions = new BrowserProviders(context.getBrowser());

        // Adds tag popup entries that act on this panel as their selection target.
        appActions.addProvider(new TagPopupMenuBuilder(context.getBrowser(), this));

        new TablePopupMachine(appActions).install(table);
    }

    private void buildToolBar() {

        toolBarPanel.setOpaque(false);
        toolBarPanel.setBorder(null);

        JToolBar toolBar;

        toolBar = new JToolBar();
        toolBar.setOpaque(false);
        toolBar.setBorder(null);
        toolBar.setFloatable(false);

        toolBar.add(copyAction.getAction());
        toolBar.addSeparator();

        toolBarPanel.add(toolBar);

        toolBarPanel.add(showInLabel);


        /*
        * Add the button group;
        */
        final String ALL_DIAGRAMS = "all diagrams";
        final String CURRENT_DIAGRAM = "current diagram";

        // This panel is the group's listener, so switching radio buttons reaches itemSelected,
        // which refreshes the rows.
        ItemSelectionGroup group = new ItemSelectionGroup(this);

        allDiagramsButton = new JRadioButton(ALL_DIAGRAMS);
        group.register(allDiagramsButton, allDiagramsButton);
        toolBarPanel.add(allDiagramsButton);

        currentDiagramButton = new JRadioButton(CURRENT_DIAGRAM);
        group.register(currentDiagramButton, currentDiagramButton);
        toolBarPanel.add(currentDiagramButton);


        toolBarPanel.add(Box.createGlue());

        /*
        * Add the row count label;
        */
        toolBarPanel.add(violationCountLabel);
        toolBarPanel.add(rowCountLabel);


        // All-diagrams mode is the starting choice.
        group.setSelected(allDiagramsButton);
    }

    /**
     * Column order in the table follows the order of addColumn calls: From, Weight, To, Diagram.
     */
    protected void addColumns() {

        FromColumn fromColumn = new FromColumn();
        fromColumn.setPreferredWidth(400);

        WeightColumn weightColumn = new WeightColumn();
        weightColumn.setPreferredWidth(40);

        ToColumn toColumn = new ToColumn();
        toColumn.setPreferredWidth(400);

        DiagramColumn diagramColumn = new DiagramColumn();
        diagramColumn.setPreferredWidth(80);

        tableModel.addColumn(fromColumn);
        tableModel.addColumn(weightColumn);
        tableModel.addColumn(toColumn);
        tableModel.addColumn(diagramColumn);
    }

    public JComponent getComponent() {

        return this;
    }

    public JTable getTable() {

        return table;
    }

    /**
     * Redirected to the table, so listeners added to this panel hear clicks on table rows and not
     * on the toolbar or empty label.
     */
    @Override
    public void addMouseListener(MouseListener ml) {

        table.addMouseListener(ml);
    }

    /**
     * Returns the row objects of all selected rows, or an empty list when none are selected.
     */
    public List getSelectedEntries() {

        List list = new ArrayList();
        int[] listSelectedRows = table.getSelectedRows();
        if (listSelectedRows != null) {

            for (int a = 0; a < listSelectedRows.length; a++)
                list.add(table.getRowObject(listSelectedRows[a]));
        }

        return list;
    }

    /**
     * Uses the single lead row; a ViolationRow is unwrapped to its dependency, which is returned
     * only if it is also an LSRDependency, and null otherwise.
     */
    public LSRDependency getSelectedDependency() {

        int selectedRow = table.getSelectedRow();

        if (selectedRow >= 0 && selectedRow < table.getRowCount()) {

            Object rowObject = table.getRowObject(selectedRow);
            if (rowObject instanceof ViolationRow)
                rowObject = ((ViolationRow) rowObject).dependency;
            if (rowObject instanceof LSRDependency)
                return (LSRDependency) rowObject;
        }

        return null;
    }

    /**
     * The model always takes the new rows; the view swaps only when the empty or non-empty state
     * changes, and null counts as empty.
     */
    public void setRows(List rows) {

        tableModel.setRows(rows);

        /*
        * Decide whether we are showing the normal scrollpane or whether we are
        * showing the "no rows" label.
        */
        if (hasRows && (rows == null || rows.size() == 0)) {

            hasRows = false;
            remove(scrollPane);
            // Added without a constraint, so BorderLayout places it in the centre, where the
            // scroll pane was.
            add(emptyLabel);

            revalidate();
            repaint();

        } else if (!hasRows && rows != null && rows.size() > 0) {

            hasRows = true;
            remove(emptyLabel);
            add(scrollPane);

            revalidate();
            repaint();
        }
    }


    /**
     * Walks every model of the collaboration runtime; a null runtime yields no rows and "(0
     * violations)". Rows are sorted by their text, and both labels are updated as a side effect.
     */
    private List collectAllRows() {

        MutableRuntime lsr = context.getBrowser().getCollabHolder().getRuntime();
        int violations = 0;

        List rows = new ArrayList();

        for (int k = 0; lsr != null && k < lsr.getModelCount(); k++) {

                // Example: two models with violations weighted 2 and 1, then 4, give "(3 rows)"
                // and "(7 violations)".
                violations = collectRows(rows, lsr.getNode(k), violations);
            }

        Collections.sort(rows);

        rowCountLabel.setText("(" + rows.size() + " rows)");
        violationCountLabel.setText("(" + violations + " violations)");

        return rows;
    }

    /**
     * Same as collectAllRows, but limited to the current diagram's runtime, if it has one.
     */
    private List collectCurrentRows() {

        int violations = 0;

        List rows = new ArrayList();

        if (diagramScope.getRuntime() != null)

            violations = collectRows(rows, diagramScope.getRuntime(), violations);

        Collections.sort(rows);

        rowCountLabel.setText("(" + rows.size() + " rows)");
        violationCountLabel.setText("(" + violations + " violations)");

        return rows;
    }

    /**
     * Adds one row per violation, tagged with the runtime's name, and returns the running total
     * plus the sum of their weights; the cycles parameter carries that total.
     */
    private int collectRows(List rows, LayeringRuntime instance, int cycles) {

        for (Iterator iterator = instance.getViolations().iterator(); iterator.hasNext();) {
            EdgeDependency edge = (EdgeDependency) iterator.next();
            cycles += edge.getWeight();
            rows.add(new ViolationRow(edge, instance.getName()));
        }

        return cycles;
    }


    /**
     * The radio buttons decide the mode; each call rebuilds the rows from scratch.
     */
    private List getCurrentRows() {
        if (allDiagramsButton.isSelected())
            return collectAllRows();
        else
            return collectCurrentRows();
    }

    public void refresh() {

        setRows(enabled ? getCurrentRows() : null);
    }

    public void enablePanel() {

        setEnabledState(true);
    }

    public void disablePanel() {

        setEnabledState(false);
    }

    /**
     * Changes enabled state only and does not reload rows. Disabling resets the count labels to
     * zero; re-enabling leaves them at zero until the next refresh.
     */
    public void setEnabledState(boolean enabled) {

        this.enabled = enabled;

        if (toolBarPanel != null)
            toolBarPanel.setEnabled(this.enabled);

        if (scrollPane != null)
            scrollPane.setEnabled(this.enabled);

        if (emptyLabel != null)
            emptyLabel.setEnabled(this.enabled);

        if (table != null)
            table.setEnabled(this.enabled);

        if (dialog != null)
            dialog.setEnabled(this.enabled);

        if (allDiagramsButton != null)
            allDiagramsButton.setEnabled(this.enabled);
        if (currentDiagramButton != null)
            currentDiagramButton.setEnabled(this.enabled);

        if (rowCountLabel != null) {
            rowCountLabel.setEnabled(this.enabled);
            if (!this.enabled)
                rowCountLabel.setText("(0 rows)");
        }

        if (violationCountLabel != null) {
            violationCountLabel.setEnabled(this.enabled);
            if (!this.enabled)
                violationCountLabel.setText("(0 violations)");
        }

        if (copyAction != null)
            copyAction.getAction().setEnabled(this.enabled);

        if (showInLabel != null)
            showInLabel.setEnabled(this.enabled);
    }

    public boolean isDialogVisible() {

        if (dialog != null && dialog.isVisible())
            return true;
        else
            return false;
    }

    public void hideDialog() {

        if (isDialogVisible())
            dialog.setVisible(false);
    }

    /**
     * The owner is used only when the dialog is first created; rows are refreshed before it is
     * shown.
     */
    public void showDialog(JFrame owner) {

        if (dialog == null)
            dialog = new ViolationsDialog(owner);

        refresh();
        dialog.setVisible(true);
    }

    public void itemSelected(Object item) {

        refresh();
    }

    public ModelComponent getModel() {

        return context.getBrowser().getModelHub().getModel();
    }

    /**
     * Every selected row is cast to ViolationRow, which holds because collectRows builds only that
     * type; the selection is the list of their edges.
     */
    public Fragment getHiSelection() {

        List rows = getSelectedEntries();

        List l = new ArrayList();

        for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
            ViolationRow row = (ViolationRow) iterator.next();
            l.add(row.dependency.edge);
        }

        return new ListHiSelection(l);
    }

    public Object getSelection() {

        return getHiSelection();
    }

    public String getHelpId() {

        return null;
    }

    public String getStatusText() {

        return null;
    }

    /**
     * Told by the dialog each time it is shown or hidden.
     */
    interface VisibilityListener {

        public void onVisibilityChanged(boolean visible);
    }

    /**
     * Copies the whole table through TableCopier, then confirms with a message box.
     */
    public class CopyAction extends BaseAction {

        public CopyAction() {

            super(actions.createAction(
                    "Copy items to clipboard...",
                    "copy.gif"));
        }

        @Override
        public void perform(Action action) {

            new TableCopier(table,
                                             "Copy to clipboard").copy();

            JOptionPane.showMessageDialog(ViolationsPanel.this,
                                          "Violations list copied to clipboard.", "Copied...",
                                          JOptionPane.INFORMATION_MESSAGE);

        }
    }

    /**
     * Non-modal dialog sized to 60% of its owner: a 1000x800 frame gives 600x480. Closing only
     * hides it, so showDialog can reuse the same instance. Adding this panel to its content pane
     * moves the panel out of any earlier parent.
     */
    class ViolationsDialog extends JDialog {

        public ViolationsDialog(JFrame owner) {

            super(owner, title, false);

            setSize((int) (this.getOwner().getWidth() * 0.6),
                    (int) (this.getOwner().getHeight() * 0.6));
            setLocationRelativeTo(this.getOwner());

            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent windowEvent) {

                    // The dialog field refers to this same instance, so closing hides it rather
                    // than disposing it.
                    dialog.setVisible(false);
                }
            });


            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(ViolationsPanel.this, BorderLayout.CENTER);
        }

        /**
         * The table gets focus each time the dialog is shown, and the listener hears both showing
         * and hiding.
         */
        @Override
        public void setVisible(boolean visible) {
            super.setVisible(visible);

            if (visible)
                table.grabFocus();

            if (visibilityListener != null)
                visibilityListener.onVisibilityChanged(visible);
        }
    }

    /**
     * Sorted by the dependency's text; compareTo reduces String comparison to -1, 0 or 1.
     */
    public class ViolationRow implements Comparable {

        final EdgeDependency dependency;

        final String diagramName;

        public ViolationRow(EdgeDependency dependency, String diagramName) {
            this.dependency = dependency;
            this.diagramName = diagramName;
        }

        @Override
        public String toString() {
            return dependency.toString();
        }

        public int compareTo(Object anotherObject) {

            ViolationRow another = (ViolationRow) anotherObject;

            int compareResult = this.toString().compareTo(another.toString());

            if (compareResult > 0)
                return 1;
            else if (compareResult < 0)
                return -1;
            else
                return 0;
        }
    }

    class WeightColumn extends ColumnSpec {

        public WeightColumn() {
            setName(weightTitle);
            setColumnClass(Integer.class);
            super.setCellRenderer(new NumberCellRenderer(NumberFormat.getIntegerInstance()));
        }

        /**
         * Rows that are not ViolationRow show a weight of 0.
         */
        @Override
        public Object extractValue(Object value) {
            if (value instanceof ViolationRow) {
                ViolationRow row = (ViolationRow) value;
                return new Integer(row.dependency.getWeight());
            } else
                return new Integer(0);
        }
    }

    class FromColumn extends ColumnSpec {

        public FromColumn() {
            setName(fromTitle);
            setColumnClass(String.class);
        }

        /**
         * Shows the dependency's source; other row types show nothing.
         */
        @Override
        public Object extractValue(Object value) {
            if (value instanceof ViolationRow) {
                ViolationRow row = (ViolationRow) value;
                return row.dependency.getSource();
            } else
                return null;
        }
    }

    class ToColumn extends ColumnSpec {

        public ToColumn() {
            setName(toTitle);
            setColumnClass(String.class);
        }

        /**
         * Shows the dependency's target; other row types show nothing.
         */
        @Override
        public Object extractValue(Object value) {
            if (value instanceof ViolationRow) {
                ViolationRow row = (ViolationRow) value;
                return row.dependency.getTarget();
            } else
                return null;
        }
    }

    class DiagramColumn extends ColumnSpec {

        public DiagramColumn() {
            setName(diagramTitle);
            setColumnClass(String.class);
        }

        /**
         * String.valueOf turns a null diagram name into the text "null" instead of an empty cell.
         */
        @Override
        public Object extractValue(Object value) {
            if (value instanceof ViolationRow) {
                ViolationRow row = (ViolationRow) value;
                return String.valueOf(row.diagramName);
            } else
                return null;
        }
    }

}
