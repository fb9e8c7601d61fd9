/*
 * Wizard step listing the seven build operations in a table, with the selected operation's panel
 * shown in a scrolling detail area. Each attach initializes every operation from the shared
 * BuildConfig, and the first attach also restores their saved settings. validate stops at the
 * first invalid operation, then puts each enabled operation's element into the configuration,
 * makes paths relative and writes the configuration back to its file. Selection changes swap the
 * detail panel by using the table row as an index into the operation list.
 */
package com.miretra.tools.build;

import com.miretra.brands.Branding;
import com.miretra.util.xml.XmlUtil;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OperationSelectionStep extends WizardPage implements ListSelectionListener,
        Action {

    private static final long serialVersionUID = -4593318222618913759L;

    /**
     * valueChanged uses the selected table row as an index into this list.
     */
    private List operations = new ArrayList();

    private JTable operationTable;

    JPanel detailPanel = new JPanel(new BorderLayout());

    private BuildOperation currentOperation;

    private BuildConfig configuration;

    private JScrollPane detailScroll;

    private static final MessageFormat headerFormat = new MessageFormat(
            "<html><body><font face='Arial' weight=100>{0}");

    static final Object[] headerText = {"<center><b><font color=blue>Step 2/7 </b>"
            + "<font color=magenta>Select Operations"};

    public OperationSelectionStep() {
        this(false);
    }

    public static final MessageFormat titleFormat = new MessageFormat("<font size='6'>{0}");

    /**
     * Set after the first attach so later attaches do not restore saved settings over values
     * changed since.
     */
    private boolean initialized = false;

    public OperationSelectionStep(boolean numbered) {
        super(numbered);

        setLayout(new BorderLayout(8, 8));

        detailPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        detailPanel.setLayout(new BorderLayout());

        operations.add(new CheckArchitectureOperation());
        operations.add(new CheckXsOperation());
        operations.add(new ReportXsOperation());
        operations.add(new ReportMetricsOperation());
        operations.add(new ReportArchitectureOperation());
        operations.add(new ReportDependenciesOperation());
        operations.add(new ReportActionsOperation());
        // The first operation's panel is shown at start, matching the row selected below.
        currentOperation = (BuildOperation) operations.get(0);

        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(Color.white);

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));

        mainPanel.setBorder(BorderFactory.createTitledBorder("Operations"));

        operationTable = new JTable(new OperationTableModel(operations));
        operationTable.setTableHeader(null);
        operationTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        operationTable.getSelectionModel().addListSelectionListener(this);
        operationTable.getColumnModel().getColumn(0).setPreferredWidth(16);
        operationTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        operationTable.changeSelection(0, 0, false, false);
        operationTable.setShowVerticalLines(false);
        operationTable.setShowGrid(false);
        operationTable.setIntercellSpacing(new Dimension(0, 0));

        detailPanel.add(currentOperation.getPanel());
        operationTable.setPreferredSize(new Dimension(160, 200));
        operationTable.setRowHeight(30);

        mainPanel.add(operationTable);

        add(mainPanel, BorderLayout.BEFORE_LINE_BEGINS);

        detailPanel.setPreferredSize(new Dimension(400, 600));

        detailScroll = new JScrollPane(detailPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        detailScroll.setBorder(BorderFactory.createEtchedBorder());
        add(detailScroll, BorderLayout.CENTER);

    }

    @Override
    public String getTitle() {
        return "Select Operations";
    }

    @Override
    public String getDescription() {
        return "Please select the operations you would like to perform and the relevant parameters for each operation. "
                + "For more information consult the "
                + Branding.getBrand().getAppName()
                + " Help [add url].";
    }

    /**
     * Only stores the configuration; the operations read it in onAttach.
     */
    @Override
    public void loadData(Object data) {
        this.configuration = (BuildConfig) data;

    }

    @Override
    public void onAttach() {

        for(Iterator iterator = operations.iterator(); iterator.hasNext();) {
            BuildOperation operation = (BuildOperation) iterator.next();
            // initialize runs on every attach, so each operation picks up the configuration's
            // current output directory; on the first attach applySettings follows it so saved
            // values override those defaults.
            operation.initialize(configuration);
            if(!initialized) {
                operation.applySettings(configuration);
            }
        }
        initialized = true;
    }

    @Override
    public String getError() {
        return null;
    }

    @Override
    public boolean validate(Object data) {

        // The first invalid operation shows its own message and validate returns false.
        for(Iterator iterator = operations.iterator(); iterator.hasNext();) {
            BuildOperation operation = (BuildOperation) iterator.next();
            if(!operation.isValid()) {
                JOptionPane.showMessageDialog(this, operation.getValidationMessage());
                return false;
            }
        }

        boolean changed = false;
        for(Iterator iterator = operations.iterator(); iterator.hasNext();) {
            BuildOperation operation = (BuildOperation) iterator.next();
            // toElement is called anew for each use and a null result means the operation has
            // nothing to write; the element is passed to removeOperation and then addOperation.
            if(operation.isEnabled() && operation.toElement(configuration) != null) {
                configuration.removeOperation(operation.toElement(configuration));
                configuration.addOperation(operation.toElement(configuration));
                changed = true;
            }
        }
        // With no enabled operation nothing is saved and validate returns false.
        if(changed) {
            // Paths are made relative before writing, and getConfigFile must name a writable file.
            configuration.makePathsRelative();
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(configuration.getConfigFile());
                XmlUtil.OUTPUTTER.output((BuildConfig) data, outputStream);
                JOptionPane.showMessageDialog(this, "Configuration saved to : "
                        + configuration.getConfigFile().getAbsolutePath());

                return true;
            }
            catch(Exception e) {
                JOptionPane.showMessageDialog(this, "Cannpt save configuration to : "
                        + configuration.getConfigFile().getAbsolutePath());
                return false;
            }
            finally {
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch(IOException e1) {

                    }
                }
            }
        }

        // Always false here, because a true changed returns from the try or catch.
        return changed;
    }

    public void valueChanged(ListSelectionEvent e) {
        // A cleared selection, as from actionPerformed, gives row -1 and is ignored.
        if(operationTable.getSelectedRow() < 0) {
            return;
        }
        // The old panel is removed first so only one operation panel sits in the detail area.
        detailPanel.remove(currentOperation.getPanel());
        detailPanel.revalidate();
        // detailScroll is still null when the constructor's changeSelection reaches this method,
        // because the listener is registered before it; resetting the scroll shows the new panel
        // from its top.
        if(detailScroll != null && detailScroll.getVerticalScrollBar() != null) {
            detailScroll.getVerticalScrollBar().setValue(0);
        }
        currentOperation = (BuildOperation) operations.get(operationTable.getSelectedRow());

        detailPanel.add(currentOperation.getPanel(), BorderLayout.CENTER);
        detailPanel.revalidate();
        detailPanel.repaint();

    }

    /**
     * Clears the table selection, which valueChanged ignores, and shows the first operation's
     * panel again.
     */
    public void actionPerformed(ActionEvent e) {
        operationTable.clearSelection();
        detailPanel.remove(currentOperation.getPanel());
        detailPanel.revalidate();
        if(detailScroll != null && detailScroll.getVerticalScrollBar() != null) {
            detailScroll.getVerticalScrollBar().setValue(0);
        }

        currentOperation = (BuildOperation) operations.get(0);

        detailPanel.add(currentOperation.getPanel(), BorderLayout.CENTER);
        detailPanel.revalidate();
        detailPanel.repaint();

    }

    /**
     * Gives the name General for the NAME key; putValue ignores its input.
     */
    public Object getValue(String key) {
        if(key.equals(Action.NAME)) {
            return "General";
        }

        return null;
    }

    public void putValue(String key, Object value) {
    }

}
