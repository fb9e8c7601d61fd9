/*
 * Stacks sections vertically, each a header followed by its content component, and shows the
 * content of one section at a time. Headers map to their components in a LinkedHashMap in
 * insertion order. addSection seeds the selectedHeader and currentComponent fields, and the click
 * listener updates them. A header click notifies the optional SelectionListener. If a different
 * section was clicked, it then swaps colors and visibility, moves the optional shared scroll pane,
 * and fires a property event to the headers registered for it. The remaining methods find headers
 * by name to change their text, or reset every header.
 */
package com.miretra.widgets.accordion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeSupport;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Creates a panel that has a collapsable selection component.
 * 
 * Each pane consists of a two subcomponents:
 * 
 * 1) the header which contains the section title
 * 2) the detailed view that is shown below the header when selected.
 * 
 * The view is set with a title and a custom component.
 */
public class AccordionPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    
    /** Main layout of components */
    private BoxLayout layout;
    
    /** Master list of sections */
    private Map sectionMap = new LinkedHashMap();
    
    /** Denotes if this is the first item being inserted. */
    private boolean first = true;
    
    /** JComponent associated with currently selected header */
    private JComponent currentComponent = null;
    
    /** Element currently selected */
    private SectionHeader selectedHeader = null;
    
    /** Mouse listener */
    private MouseAdapter headerListener = new HeaderClickListener();
    
    /** Background color of section header that is selected */
    private Color selectedBackground = SectionHeader.HEADER_COLOR;
    
    /** Background color of section header that is not selected */
    private Color background = Color.white;
    
    /** Foreground color of section header that is selected */
    private Color selectedForeground = Color.BLACK;
    
    /** Foreground color of section header that is not selected */
    private Color foreground = Color.BLACK;
    
    /** Reference to the scrollpane */
    private JScrollPane scrollPane;
    
    /** Reference to selection listener */
    private SelectionListener listener;
    
    /** 
     * Support for all property events.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    
    /**
     * The delegated constructors run first, then the scroll pane is stored and its border cleared.
     * The pane is later placed inside the selected scrollable section.
     */
    public AccordionPanel(JScrollPane scrollPane, SelectionListener listener) {
        this(listener);
        this.scrollPane = scrollPane;
        this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
    }
    
    
    /**
     * Chains to the no-argument constructor for layout and border. With a null listener, clicks
     * still switch sections but nobody is notified.
     */
    public AccordionPanel(SelectionListener listener) {
        this();
        this.listener = listener;
    }
    
    /**
     * Children are laid out top to bottom. The outer border puts 4 pixels of space above and below
     * a line drawn in a darker shade of the header color.
     */
    public AccordionPanel() {
        layout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(layout);
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(4, 0, 4, 0),
            BorderFactory.createLineBorder(SectionHeader.HEADER_COLOR.darker())));
    }
    
    public int getSelectedIndex() {
        return 0;
    }
    
    /**
     * Null until the first section is added. After that it is the component of the selected
     * section.
     */
    public JComponent getCurrentComponent() {
        return currentComponent;
    }
    
    /**
     * Headers are new on each call, so two sections with the same name both stay in the map. The
     * name lookups below then change only the one added first.
     */
    public void addSection(String sectionName, JComponent component, boolean closable, boolean scrollable, boolean sticky, boolean bordered) {
        SectionHeader header = new SectionHeader(sectionName, closable);
        header.addMouseListener(headerListener);
        header.setSticky(sticky);
        header.setBordered(bordered);
        header.setScrollable(scrollable);
        
        // Each new header is registered for this event, and the click listener changes which
        // headers are registered as the selection moves.
        changeSupport.addPropertyChangeListener("CLEAR_PLEAT_MESSAGE", header);
        
        sectionMap.put(header, component);
        
        // Only the first call takes this branch. It sets the initial selection, which the click
        // listener later replaces.
        if (first) {
            first = false;
            component.setVisible(true);
            header.setBackground(selectedBackground);
            header.setForeground(selectedForeground);
            currentComponent = component;
            selectedHeader = header;
        } else {
            component.setVisible(false);
            header.setBackground(background);
            header.setForeground(foreground);
        }
                
        // A Swing component has a single parent, so each scrollable section added takes the shared
        // pane from the previous one. The pane ends up in the last scrollable section until a
        // click moves it.
        if (scrollPane != null && scrollable) {
            component.add(scrollPane, BorderLayout.CENTER);
        }
        
        // Each call appends three children to this panel in order: header, component, then a
        // one-pixel rigid gap.
        add(header);
        add(component);
        
        component.setBorder(BorderFactory.createEmptyBorder());
        add(Box.createRigidArea(new Dimension(0, 1)));
    }
    
    
    /**
     * Compares the name with each header's getSectionName() in insertion order and changes only
     * the first match. An unknown name changes nothing.
     */
    public void markRecalculating(String sectionName) {
        for (SectionHeader header:(Set<SectionHeader>)sectionMap.keySet()) {
            if (header.getSectionName().equals(sectionName)) {
                header.setText(sectionName + " recalculating...");
                break;
            }
        }
    }
    
    /**
     * Note the argument order: status first, then name. For example, status "done" and name
     * "Totals" set the text "Totals done".
     */
    public void setStatus(String status, String sectionName) {
        for (SectionHeader header:(Set<SectionHeader>)sectionMap.keySet()) {
            if (header.getSectionName().equals(sectionName)) {
                header.setText(sectionName + " " + status);
                break;
            }
        }        
    }
    
    /**
     * Calls reset on each header in insertion order and leaves the components untouched.
     */
    public void refresh() {
        for (Map.Entry<SectionHeader , JComponent> entry:(Set<Map.Entry>)sectionMap.entrySet()) {
            entry.getKey().reset();
        }        
    }

    /**
     * Listener that manages the selection of new headers and the
     * transition of JComponents being revealed.
     */
    class HeaderClickListener extends MouseAdapter {
        
        /**
         * Every header click reaches here, including a click on the selected one. The switch below
         * runs only when the clicked header's component differs from the visible one.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getSource() instanceof SectionHeader) {
                SectionHeader value = (SectionHeader)e.getSource();                
                
                // The listener is told before any switch happens, so it also hears clicks on the
                // already selected section.
                if (listener != null) {
                    listener.onSelected(value.getSectionName());
                }
                
                // This listener is private and attached only in addSection, so the source header
                // is always a key in the map.
                JComponent component = (JComponent)sectionMap.get(value);
                if (component != currentComponent) {
                    
                    // The move depends only on whether the clicked header is scrollable, not the
                    // old one.
                    if (scrollPane != null && value.isScrollable()) {
                        currentComponent.remove(scrollPane);
                        component.add(scrollPane, BorderLayout.CENTER);
                    }
                    
                    // The old header gets the unselected colors here, before selectedHeader is
                    // reassigned below.
                    selectedHeader.setBackground(background);
                    selectedHeader.setForeground(foreground);
                                    
                    // For a collapsible old header, it is registered for the event again and the
                    // new header is unregistered, so the new selection misses the fire below.
                    if (selectedHeader.isCollapsible()) {
                        changeSupport.addPropertyChangeListener("CLEAR_PLEAT_MESSAGE", selectedHeader);
                        changeSupport.removePropertyChangeListener("CLEAR_PLEAT_MESSAGE", value);
                    }
                    
                    // The old and new values, false and true, differ, so PropertyChangeSupport
                    // delivers this event on every switch.
                    changeSupport.firePropertyChange("CLEAR_PLEAT_MESSAGE", false, true);
                
                    selectedHeader = value;
                    selectedHeader.setBackground(selectedBackground);                    
                    selectedHeader.setForeground(selectedForeground);

                    // BoxLayout gives invisible children zero size, so after this swap only the
                    // selected section's component takes space.
                    currentComponent.setVisible(false);
                    component.setVisible(true);
                    
                    currentComponent = component;
                }                
            }
        }
        
        public void mouseEntered(MouseEvent e) {
            if (e.getSource() instanceof SectionHeader) {
                SectionHeader value = (SectionHeader)e.getSource();
                if (value != selectedHeader) {
                }
            }            
        }
        
        public void mouseExited(MouseEvent e) {
            if (e.getSource() instanceof SectionHeader) {
                SectionHeader value = (SectionHeader)e.getSource();
                if (value != selectedHeader) {
                }
            }            
        }
    }      
}
