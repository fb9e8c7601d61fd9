/*
 * Lists the items with XS for a metric or one of its scopes in a sortable table, and writes a
 * count summary into a heading label that the caller owns. showMetric builds the columns for the
 * event's model when needed and then loads the metric's offenders. showScope only swaps rows and
 * title, so it relies on showMetric having built tableModel first. The change column compares
 * current and previous values against the browser's compared snapshot.
 */
package com.miretra.seaview.browser.windowlets.analysis;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ItemStatistics;
import com.miretra.foundation.model.MetricSet;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ModelMetric;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.SnapshotComponent;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.common.NodeLabelProvider;
import com.miretra.seaview.browser.common.columns.ItemColumn;
import com.miretra.seaview.browser.common.columns.RowItemLookup;
import com.miretra.seaview.browser.common.columns.SizeColumn;
import com.miretra.seaview.browser.common.columns.StatisticColumn;
import com.miretra.seaview.metrics.analysis.Metric;
import com.miretra.seaview.metrics.analysis.ResetEvent;
import com.miretra.seaview.metrics.analysis.Scope;
import com.miretra.widgets.TextProvider;
import com.miretra.widgets.icons.Palette;
import com.miretra.widgets.renderers.HeaderCellRenderer;
import com.miretra.widgets.renderers.NumberCellRenderer;
import com.miretra.widgets.renderers.SortableTable;

import java.awt.Color;
import java.awt.Component;
import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class OffendersTablePanel implements AnalysisView {

  private final ProjectBrowser browser;

  /**
   * Owned by the caller; this panel only replaces its text.
   */
  private final JLabel heading;

  private final Palette iconLoader;

  final SortableTable table;

  private final JScrollPane scrollPane;

  /**
   * Stays null until the first showMetric, and is replaced only when the model changes.
   */
  private RowItemLookup tableModel = null;

  /**
   * The model the current columns were built for, compared by reference to decide whether to
   * rebuild.
   */
  private ModelComponent currentModel = null;

  public OffendersTablePanel(ProjectBrowser browser, JLabel heading) {
    this.browser = browser;
    this.heading = heading;
    iconLoader = browser.getApplication().getTheme();
    updateTitle(null, null);

    table = new SortableTable(true);
    scrollPane = table.createScrollPane();

    ToolTipManager.sharedInstance().registerComponent(table);
  }

  public Component getComponent() {
    return scrollPane;
  }

  public void clear() {
    updateTitle(null, null);
    // Only the rows are cleared; the columns and currentModel stay, so the next showMetric for the
    // same model reuses them.
    if (tableModel != null)
      tableModel.clear();
  }

  public void onReset(ResetEvent event) {
    clear();
  }

  public void showMetric(Metric metric) {
    updateTitle(metric, null);
    // Must run before setItems, because it creates tableModel on the first call.
    rebuildModel(metric.getResetEvent());
    tableModel.setItems(metric.getOffenders());
  }

  public void showScope(Metric metric, Scope scope) {
    updateTitle(metric, scope);
    // A null scope falls back to the metric's full offender list, as happens when a chart click
    // yields no scope.
    List list = scope == null ? metric.getOffenders() : scope.getOffenders();
    tableModel.setItems(list);
  }

  private void rebuildModel(ResetEvent event) {
    // Columns are rebuilt only on the first call or when the event carries a different model
    // object; the same model keeps its columns and sort state.
    if (tableModel == null || currentModel != event.getModel()) {
      currentModel = event.getModel();

      tableModel = new RowItemLookup();

      // Added first so the change column sits at index 0, the only column that
      // ChangeHeaderRenderer gives its icon.
      if (browser.getWorkspace().getLanguage().canPersistOffenders()
          && event.getModel() != null) {
        MetricSet ms = event.getModel().getMetricSet();
        tableModel.addColumn(new ChangeTableModel(ms));
      }

      tableModel.addColumn(new ItemColumn(new NodeLabelProvider(browser, true, true)));

      if (event.getModel() != null) {
        MetricSet ms = event.getModel().getMetricSet();

        // Skips metrics whose definition was already seen; for example, metrics at indices 0, 1
        // and 2 with definitions A, A and B give two breakout columns, built from indices 0 and 2.
        Set set = new HashSet();
        for (int i = 0; i < ms.size(); i++) {
          com.miretra.foundation.metrics.Metric d = ms.getMetric(i).getDefinition();
          if (!set.contains(d)) {
            set.add(d);
            tableModel.addColumn(new BreakoutTableModel(ms.getMetric(i)));
          }
        }
        tableModel.addColumn(new SizeColumn());
        tableModel.addColumn(new StatisticColumn(ms, 1));
        tableModel.setSortEnabled(true);
        // Sorts by the last column, the overall statistic added just above.
        tableModel.setSortColumn(tableModel.getColumnCount() - 1);
      } else {
        tableModel.addColumn(new SizeColumn());
        tableModel.setSortEnabled(true);
        // Without a model the columns are the item label at 0 and size at 1, so the sort is by
        // size.
        tableModel.setSortColumn(1);
      }

      table.setModel(tableModel);
    }
  }

  /**
   * With no metric the heading reads Items with XS; with 42 offenders and no scope it reads Items
   * with XS: 42; with a scope printing as Method, count 3 of total 1200, it reads Items with XS
   * method: 3 of 1,200 in an English locale.
   */
  private void updateTitle(Metric metric, Scope scope) {
    StringBuffer sb = new StringBuffer("Items with XS");
    if (metric != null) {
      if (scope != null) {
        sb.append(" ");
        sb.append(scope.toString().toLowerCase());
        sb.append(": ");
        sb.append(NumberFormat.getInstance().format(scope.getCount()));
        sb.append(" of ");
        sb.append(NumberFormat.getInstance().format(scope.getTotal()));
      } else {
        sb.append(": ");
        sb.append(NumberFormat.getInstance().format(metric.getOffenders().size()));
      }
    }
    heading.setText(sb.toString());
  }

  /**
   * A column that shows a breakout of a particular metric by category.
   * Overrides the getValue() method so that the row object is returned rather
   * than a double value - this allows the cell renderer to map the metric
   * specific value for the column.
   */
  private class BreakoutTableModel extends StatisticColumn {

    final ModelMetric modelMetric;

    BreakoutTableModel(ModelMetric m) {
      super(m.getDefinition(), 1);
      modelMetric = m;

      // A metric may carry its own number-format property, which then replaces the inherited
      // numberFormat used for cells.
      NumberFormat nf = (NumberFormat)m.getProperty("number-format");
      if (nf != null)
        numberFormat = nf;

      setCellRenderer(new ValueCellRenderer());
    }

    @Override
    public Object getValue(Element2 e) {
      // Returning the row itself lets ValueCellRenderer look up the statistic for this column's
      // metric.
      return e;
    }

    @Override
    public Comparable extractKey(Object item) {
      // Sorting still uses the numeric statistic from the inherited getValue, not the row object
      // handed to the renderer.
      if (item instanceof Element2) {
        return super.extractKey(super.getValue((Element2)item));
      } else {
        return super.extractKey(super.extractValue(item));
      }
    }

    /**
     * Takes metric data directly and hands it to the number formatter.
     */
    private class ValueCellRenderer extends DefaultTableCellRenderer implements TextProvider {
      public void configureLabel(JLabel label, Object ite, boolean selected) {
        // no op
      }

      public String getLabelText(Object item) {
        if (item instanceof Element2) {
          ItemStatistics stat = ((Element2)item).getStatistics(modelMetric.getDefinition());
          if (stat != null)
            return numberFormat.format(stat.getValue());
        }
        return null;
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value,
          boolean selected, boolean focused, int row, int column) {
        boolean includedInTotal = true;
        if (value instanceof Element2) {
          Element2 ee = (Element2)value;
          ItemStatistics stat = ee.getStatistics(modelMetric.getDefinition());
          // Swaps the row for the statistic's value at the column index, or null when the row has
          // no statistic.
          value = stat == null ? null : stat.getValue(index);
          // Rows whose statistic for modelMetric is zero or negative are drawn in light gray.
          ItemStatistics ss = ee.getStatistics(modelMetric);
          if (ss != null && ss.getValue().doubleValue() <= 0)
            includedInTotal = false;
        }

        super.getTableCellRendererComponent(table, value, selected, focused, row,
            column);

        // The foreground is set on every call because this one renderer draws all cells, so a grey
        // row would otherwise tint the rows drawn after it.
        if (!includedInTotal)
          setForeground(Color.LIGHT_GRAY);
        else if (selected)
          setForeground(Color.WHITE);
        else
          setForeground(table.getForeground());

        return this;
      }

      @Override
      public void setValue(Object aValue) {
        // Non-null values are formatted and right-aligned; if formatting throws, the raw value is
        // shown instead.
        if (aValue != null) {
          try {
            super.setValue(numberFormat.format(aValue));
            super.setHorizontalAlignment(SwingConstants.RIGHT);
            return;
          } catch (Exception e) {
            // swallow - fall back to default...
          }
        }
        super.setValue(aValue);
      }
    }

  }

  /**
   * A column that shows information about how XS values have changed.
   */
  private class ChangeTableModel extends StatisticColumn {

    public ChangeTableModel(com.miretra.foundation.metrics.Metric definition) {
      super(definition, 9);
      setCellRenderer(new ChangeCellRenderer(numberFormat));
      setMaxWidth(40);
    }

    @Override
    protected void configureColumn(TableColumn col) {
      super.configureColumn(col);
      col.setHeaderRenderer(new ChangeHeaderRenderer());
    }

    @Override
    public String getToolTip() {
      if (browser.getComparedSnapshot() == null)
        return "Click Project/What's new?... to see how XS changed";
      else
        return "How XS changed";
    }

    @Override
    public Object getValue(Element2 item) {
      // Without a compared snapshot the cell value is null, so the cell stays blank.
      return (browser.getComparedSnapshot() != null) ? item : null;
    }

    /**
     * The current value is read at statistic index 1 and the previous at 8, a missing previous
     * counting as 0; for example 5 against 0 gives XS introduced when the snapshot stored XS
     * values, 0 against 3 gives XS cleared, and 5 against 3 gives XS increased.
     */
    @Override
    public String extractText(Object item) {
      if (item instanceof Element2 && browser.getComparedSnapshot() != null) {
        ItemStatistics stat = ((Element2)item).getStatistics(metric);
        if (stat != null) {
          Number nCurr = stat.getValue(1);
          Number nPrev = stat.getValue(8);
          if (nCurr != null) {
            int cc = nCurr.intValue();
            int cp = nPrev != null ? nPrev.intValue() : 0;
            int ch = cc - cp;
            if (cp == 0 && cc > 0) {
              if (hasStoredXs())
                return "XS introduced";
              else
                return "Snapshot published with old version - XS values were not stored - can't compare";
            }
            if (cc == 0 && cp > 0)
              return "XS cleared";
            if (cc > cp)
              return "XS increased";
            if (cc < cp)
              return "XS reduced";
            if (cc == cp)
              return "XS unchanged";
            if (ch != cc)
              return cc + "-" + cp + "=" + (ch);
          }
        }
      }
      return null;
    }

    /**
     * Sorts by the change when a previous value exists and a snapshot is compared, otherwise by
     * the current value; for example current 7 and previous 4 give key 3, and items with no
     * statistic fall back to the base key.
     */
    @Override
    public Comparable extractKey(Object item) {
      if (item instanceof Element2) {
        ItemStatistics stat = ((Element2)item).getStatistics(metric);
        if (stat != null) {
          Number nCurr = stat.getValue(1);
          Number nPrev = stat.getValue(8);
          if (nCurr != null) {
            int cc = nCurr.intValue();
            if (nPrev != null && browser.getComparedSnapshot() != null) {
              int cp = nPrev.intValue();
              int ch = cc - cp;
              return new Integer(ch);
            } else {
              return new Integer(cc);
            }
          }
        }
      }
      return super.extractKey(item);
    }

    /**
     * True only when the compared snapshot's xs-offenders.hsx component loads without any
     * exception; it is loaded again on every call.
     */
    private boolean hasStoredXs() {
      Snapshot snap = browser.getComparedSnapshot();
      if (snap != null) {
        SnapshotComponent sc = snap.getComponent("xs-offenders.hsx");
        try {
          sc.load();
          return true;
        } catch (FileNotFoundException e) {
          return false;
        } catch (Exception e) {
          return false;
        }
      } else
        return false;
    }

    /**
     * Shows one icon per row for the same cases, in the same order, as extractText, and a dash
     * where the snapshot stored no XS values.
     */
    private class ChangeCellRenderer extends NumberCellRenderer {

      public ChangeCellRenderer(NumberFormat format) {
        super(format);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value,
          boolean selected, boolean focused, int row, int column) {
        super.getTableCellRendererComponent(table, value, selected, focused, row,
            column);
        setHorizontalAlignment(SwingConstants.CENTER);
        // Text and icon are reset first because the renderer is reused, so a blank cell never
        // keeps a previous row's icon.
        setText("");
        setIcon(null);
        if (!(value instanceof Element2) || browser.getComparedSnapshot() == null)
          return this;

        Element2 item = (Element2)value;
        ItemStatistics stat = item.getStatistics(metric);
        if (stat != null) {
          Number nCurr = stat.getValue(1);
          Number nPrev = stat.getValue(8);
          if (nCurr != null) {
            int cc = nCurr.intValue();
            int cp = nPrev != null ? nPrev.intValue() : 0;
            if (cp == 0 && cc > 0) {
              if (hasStoredXs())
                setIcon(iconLoader.getIcon("XSnew.gif"));
              else
                setText("-");
            } else if (cc == 0 && cp > 0)
              setIcon(iconLoader.getIcon("XScleared.gif"));
            else if (cc > cp)
              setIcon(iconLoader.getIcon("XSworse.gif"));
            else if (cc < cp)
              setIcon(iconLoader.getIcon("XSbetter.gif"));
            else if (cc == cp)
              setIcon(iconLoader.getIcon("XSunchanged.gif"));
          }
        }
        return this;
      }
    }

    private class ChangeHeaderRenderer extends HeaderCellRenderer {

      ChangeHeaderRenderer() {
        super(OffendersTablePanel.this.table.getTableHeader());
      }

      @Override
      protected void decorateLabel(JLabel label, Object value, int column) {
        // Only column 0, where rebuildModel places the change column, gets the icon; any other
        // column has its icon removed.
        if (column == 0) {
          label.setHorizontalAlignment(SwingConstants.CENTER);
          label.setIcon(iconLoader.getIcon("XSchange.gif"));
          label.setIconTextGap(0);
        } else
          label.setIcon(null);
      }
    }
  }
}
