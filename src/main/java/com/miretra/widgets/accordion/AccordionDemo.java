/*
 * Builds a three-section accordion, puts it in a 700 by 700 window and shows it. The first section
 * added starts selected and visible, and the other two start hidden.
 */
package com.miretra.widgets.accordion;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class AccordionDemo {

    public static void main(String args[]) {
        AccordionPanel panel2 = new AccordionPanel();      
        
        JPanel jpanel1 = new JPanel();
        jpanel1.setSize(500, 300);
    
        // The flags after the component are closable, scrollable, sticky and bordered. This panel
        // was built without a scroll pane, so scrollable would have no effect here.
        panel2.addSection("Number 1", jpanel1, false, false, false, true);
        panel2.addSection("Number 2", new JPanel(), false, false, false, true);
        panel2.addSection("Number 3", new JPanel(), false, false, false, true);
    
        JFrame frame = new JFrame("Accordion");
    
        frame.setSize(700, 700);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel2);
        frame.setVisible(true);
    }
}
