/*
 * Shows one rendered diagram at a time, with a combo box above it for choosing which one. reload
 * fetches the diagrams for a layer from BuildDataFactory, renders each to an image inside a scroll
 * pane, and fills three parallel sequences that share indexes: the diagrams list, the views list
 * and the combo items. Choosing an entry fires actionPerformed, which swaps the matching scroll
 * pane into the centre of the panel. The inner renderer labels each entry with its violation
 * counts and shows the diagram description as a tooltip.
 */
package com.miretra.assemblies.plugin.viewer;

import com.miretra.assemblies.plugin.BuildDataFactory;
import com.miretra.foundation.layering.runtime.api.IDiagram;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;

public class DiagramPanel extends JPanel implements ActionListener {
    /**
     * Items are the IDiagram objects themselves, so index i here matches index i in diagrams and
     * views.
     */
    private final JComboBox diagramBox;

    /**
     * The view now in the CENTER slot, kept so showView can remove it before adding the next one.
     */
    private JComponent currentView = null;
    private final List diagrams = new ArrayList();
    private final List views = new ArrayList();

    public DiagramPanel() {
        super();

        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        JPanel pTitle = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pTitle.add(new JLabel("Diagram:"));
        pTitle.add(diagramBox = new JComboBox());

        DiagramCellRenderer dcr = new DiagramCellRenderer();
        diagramBox.setRenderer(dcr);
        diagramBox.setMaximumRowCount(5);

        JPanel pNorth = new JPanel(new BorderLayout());
        pNorth.add(pTitle, BorderLayout.WEST);
        add(pNorth, BorderLayout.NORTH);

        ToolTipManager.sharedInstance().registerComponent(this.diagramBox);
        ToolTipManager.sharedInstance().registerComponent(dcr);

        diagramBox.addActionListener(this);
    }


    /**
     * Rebuilds everything for the given layer but keeps the user's choice. The selected diagram's
     * name is saved first and looked up again after the refill, so a diagram with the same name
     * stays selected even if its position changed.
     */
    public void reload(String layer){
        String selectedDiagram = null;

        int selectedIndex = diagramBox.getSelectedIndex();
        if (selectedIndex > -1 && selectedIndex < diagrams.size()) {
            selectedDiagram = ((IDiagram) diagrams.get(selectedIndex))
                    .getName();
        }

        diagramBox.removeAllItems();
        views.clear();
        diagrams.clear();

        //we fill in a new set
        diagrams.addAll(BuildDataFactory.getInstance(layer).getBuildDiagrams());

        for (int i = 0; diagrams != null && i < diagrams.size(); i++) {
            ((IDiagram) diagrams.get(i)).generateImage();
            JLabel diagramImage = new JLabel(new ImageIcon(((IDiagram) diagrams.get(i)).getImage()));
            // Sizing the label to the image lets the scroll pane take that size as its preferred
            // viewport, so the pane first asks for room for the whole diagram.
            diagramImage.setSize(((IDiagram) diagrams.get(i)).getImage().getWidth(), ((IDiagram) diagrams.get(i)).getImage().getHeight());
            diagramImage.setBackground(Color.white);

            JScrollPane scrollPane = new JScrollPane(diagramImage);
            scrollPane.getViewport().setPreferredSize(diagramImage.getSize());

            // The view is added before the combo item. Adding the first item selects it and
            // notifies listeners, so showView must already find a view at that index.
            views.add(scrollPane);
            diagramBox.addItem(diagrams.get(i));
        }

        selectDiagram(selectedDiagram);

        diagramBox.invalidate();
        diagramBox.repaint();
    }

    public void actionPerformed(ActionEvent event) {
        refreshView();
    }

    /**
     * Selects the first diagram whose name equals the given one. With a null or unknown name, the
     * selection stays where the refill left it. In both cases the view is refreshed afterwards.
     */
    private void selectDiagram(String name) {
        if (diagrams != null && name != null) {
            for (int i = 0; i < diagrams.size(); i++) {
                if (((IDiagram) diagrams.get(i)).getName().equals(name)) {
                    diagramBox.setSelectedIndex(i);
                    break;
                }
            }
        }

        refreshView();
    }

    private void refreshView() {
        showView(diagramBox.getSelectedIndex());
    }

    /**
     * Index -1 means nothing is selected, and an empty white panel then fills the centre.
     */
    private void showView(int whichView) {
        if (currentView != null) {
            remove(currentView);
        }

        if (whichView > -1) {
            currentView = (JScrollPane) views.get(whichView);
        } else {
            currentView = new JPanel();
        }

        currentView.setBackground(Color.WHITE);

        add(currentView, BorderLayout.CENTER);

        revalidate();
        repaint();
    }

    class DiagramCellRenderer extends JLabel implements ListCellRenderer {
        public DiagramCellRenderer() {
            super();
            setOpaque(true);

            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {

            String tip = null;

            String name = "Diagram {untitled}";

            if (value instanceof IDiagram) {
                IDiagram diagram = (IDiagram) value;
                name = diagram.getName();
                tip = diagram.getDescription();

                // For example, a diagram named Core with 3 violations and 7 weighted ones reads
                // Core (3 violations, 7 weighted violations).
                name += " (" + diagram.getNumViolations() + " violations, "
                        + diagram.getNumWeightedViolations() + " weighted violations" + ")";
            }

            setText(name);

            // Both branches below replace this with the description. The box therefore ends up
            // showing the description of the last entry rendered, and a null description clears
            // it.
            diagramBox.setToolTipText(name);

            if (isSelected || cellHasFocus) {
                setBackground(Color.LIGHT_GRAY);
                setForeground(list.getSelectionForeground());
                diagramBox.setToolTipText(tip);
                setToolTipText(tip);
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
                diagramBox.setToolTipText(tip);
                setToolTipText(tip);
            }

            return this;
        }
    }
}
