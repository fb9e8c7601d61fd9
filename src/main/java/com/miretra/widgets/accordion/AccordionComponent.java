/*
 * An empty JComponent subclass that adds no state or behavior.
 */
package com.miretra.widgets.accordion;

import javax.swing.JComponent;

public class AccordionComponent extends JComponent {

}
