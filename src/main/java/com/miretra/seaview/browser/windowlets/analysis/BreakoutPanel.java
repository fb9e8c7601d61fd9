/*
 * Combines a breakout chart and an offenders table in one vertical box and acts as a single
 * AnalysisView over both. Each view call is forwarded to the chart first and then to the table.
 * The chart also calls back into this panel when one of its items is clicked, so that click
 * reaches the table through showScope.
 */
package com.miretra.seaview.browser.windowlets.analysis;

import com.miretra.seaview.browser.windowlets.AnalysisWindowlet;
import com.miretra.seaview.metrics.analysis.Metric;
import com.miretra.seaview.metrics.analysis.ResetEvent;
import com.miretra.seaview.metrics.analysis.Scope;
import com.miretra.seaview.metrics.analysis.XsChartSource;
import com.miretra.widgets.renderers.SortableTable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The little panel that shows a breakout chart and list of offenders
 *
 */
public class BreakoutPanel implements AnalysisView {

  private final Box breakoutBox;

  /**
   * Holds the chart and table views in the order that each forwarded call reaches them.
   */
  private final AnalysisView[] children;

  private final OffendersTablePanel offendersPanel;

  String heading = null;

  public BreakoutPanel(AnalysisWindowlet windowlet) {
    HtmlLabel category = new HtmlLabel("Breakout by metric (and scope)");

    // Created here but filled in by OffendersTablePanel, which writes its item counts into this
    // label.
    HtmlLabel heading = new HtmlLabel("");

    // Passing this panel lets chart clicks come back through showScope and fan out to both
    // children.
    final XsChartPanel chartPanel = new XsChartPanel(this, new XsChartSource(),
        "XS Contributions");
    offendersPanel = new OffendersTablePanel(windowlet.getBrowser(), heading);

    JPanel sp2 = new JPanel(new BorderLayout());
    sp2.add(offendersPanel.getComponent());

    breakoutBox = Box.createVerticalBox();
    breakoutBox.add(category);
    breakoutBox.add(chartPanel.getComponent());
    breakoutBox.add(Box.createVerticalStrut(20));
    breakoutBox.add(heading);
    breakoutBox.add(sp2);

    children = new AnalysisView[] { chartPanel, offendersPanel };
  }

  public Component getComponent() {
    return breakoutBox;
  }

  public SortableTable getTable() {
    return offendersPanel.table;
  }

  public void clear() {
    for (int i = 0; i < children.length; i++)
      children[i].clear();
  }

  public void onReset(ResetEvent event) {
    for (int i = 0; i < children.length; i++)
      children[i].onReset(event);
  }

  public void showMetric(Metric metric) {
    for (int i = 0; i < children.length; i++)
      children[i].showMetric(metric);
  }

  public void showScope(Metric metric, Scope scope) {
    for (int i = 0; i < children.length; i++)
      children[i].showScope(metric, scope);
  }

  private class HtmlLabel extends JLabel {

    HtmlLabel(String text) {
      setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 0));
      setOpaque(true);
      setAlignmentX(2.0F);
      setText(text);
    }

    @Override
    public void setText(String text) {
      // Prefixing each text with the html tag makes JLabel render it as HTML, so callers can pass
      // markup fragments.
      super.setText("<html>" + text);
    }
  }

}
