/*
 * Non-modal dialog that shows a table of memory snapshots for the project browser. Each new
 * Snapshot2 requests garbage collection and measures used heap. It works out deltas against the
 * first snapshot and the latest earlier one, and records the current value of each node-count
 * column's counter. It then appends itself to the shared stack and refreshes the table. Snapshots
 * are taken at construction (the baseline), in the MemoryTracker callbacks around project closing,
 * and from a toolbar button; a second button asks a profiler API, loaded by reflection, to save a
 * heap snapshot.
 */
package com.miretra.assemblies.seaview;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.MemoryTracker;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.util.Counter;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.NumberCellRenderer;
import com.miretra.widgets.renderers.SortableTable;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableCellRenderer;

public class MemoryStatsDialog extends JDialog implements MemoryTracker {

  private final SortableTable table;
  private final BaseTableModel model;
  /**
   * Snapshots in the order taken: index 0 is the baseline, the top is the latest. The stack also
   * serves as the table's row list.
   */
  private final Stack snapshots = new Stack();
  private final Runtime runtime;

  public MemoryStatsDialog(ProjectBrowser controller) {

    super(controller.getApplication().getFrame(), "Memory Stats", false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // Columns must be in place before the baseline snapshot, because Snapshot2 scans the model's
    // columns to collect node counts.
    model = new BaseTableModel(false);
    model.addColumn(new EventColumn());
    model.addColumn(new MemoryColumn());
    model.addColumn(new BaselineDeltaColumn());
    model.addColumn(new PreviousDeltaColumn());
    model.addColumn(new NodeCountColumn("#HiNode", Element2.liveInstances));
    model.addColumn(new NodeCountColumn("#Node", Node.liveNodes));

    table = new SortableTable(false);
    table.setModel(model);

    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);

    toolbar.add(this.createToolButton("Take interim snapshot", new InterimSnapshotAction()));
    toolbar.addSeparator();
    toolbar.add(this.createToolButton("Save memory snapshot...", new SaveSnapshotAction()));
    // Whole megabytes by integer division, e.g. 268435456 bytes gives 256.
    String maxMem = NumberFormat.getInstance().format(Runtime.getRuntime().maxMemory() / (1024 * 1024));
    JLabel status = new JLabel("Info: Maximum available memory is approx " + maxMem + " MB");
    status.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(toolbar, BorderLayout.NORTH);
    getContentPane().add(table.createScrollPane(), BorderLayout.CENTER);
    getContentPane().add(status, BorderLayout.SOUTH);

    setBounds(200, 200, 600, 400);

    // Has to be assigned before the first Snapshot2, which reads runtime in its constructor.
    runtime = Runtime.getRuntime();

    // The Snapshot2 constructor records itself, so the new object needs no reference.
    new Snapshot2("Baseline");

    // Registering after the baseline makes every callback snapshot come after it.
    controller.setMemTracker(this);

  }

  private JButton createToolButton(String text, BaseAction action) {

    MenuEntry toolAction = new ActionFactory().createAction(text);
    toolAction.setHandler(action);

    return new JButton(toolAction);

  }

  public void onProjectClosing(ProjectSource project) {

    String label = "About to close project (" + project.getDisplayName() + ")";
    new Snapshot2(label);

  }

  public void onProjectClosed() {

    new Snapshot2("Finished closing project");

  }

  /**
   * Table rows are Snapshot2 objects; subclasses only pick the value out of one.
   */
  private abstract class AbstractSnapshotColumn extends ColumnSpec {

    AbstractSnapshotColumn(String name) {
      setName(name);
    }

    @Override
    public final Object extractValue(Object row) {
      Snapshot2 s = (Snapshot2) row;
      return getCellValue(s);
    }

    protected abstract Object getCellValue(Snapshot2 snapshot);

  }

  private class NodeCountColumn extends AbstractSnapshotColumn {

    /**
     * Read when a snapshot is taken; the table shows the stored value, not a live one.
     */
    final Counter counter;

    NodeCountColumn(String name, Counter counter) {

      super(name);

      this.counter = counter;

      setColumnClass(Number.class);
      setPreferredWidth(150);
      setCellRenderer(new NumberCellRenderer(NumberFormat.getInstance()));

    }

    @Override
    protected Object getCellValue(Snapshot2 snapshot) {
      // Looked up by this column instance, the key Snapshot2 used when storing the count.
      return snapshot.nodeCounts.get(this);
    }

  }

  private class EventColumn extends AbstractSnapshotColumn {

    EventColumn() {

      super("Event");

      setColumnClass(String.class);
      setPreferredWidth(300);
      setCellRenderer(new DefaultTableCellRenderer());

    }

    @Override
    public Object getCellValue(Snapshot2 snapshot) {
      return snapshot.label;
    }

  }

  /**
   * Constructing one has side effects: it measures memory, appends itself to snapshots and
   * refreshes the table.
   */
  private class Snapshot2 {

    final String label;
    final long usedMemory;
    final long deltaFromBaseline;
    final long deltaFromPrevious;

    final Map nodeCounts = new HashMap();

    Snapshot2(String label) {

      this.label = label;

      // gc

      for (int i = 0; i < 3; i++) {

        // Three requests with 100 ms pauses (about 300 ms spent on the calling thread) give the
        // collector a chance to run before used memory is read; an interrupted sleep is ignored.
        System.gc();
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          // ignore
        }

      }

      // check used memory

      usedMemory = runtime.totalMemory() - runtime.freeMemory();

      // Baseline and previous are read before this snapshot is pushed, so the first one gets zero
      // deltas. With 50, 80 and 70 MB in turn, the third shows ~Baseline 20 and ~Previous −10.
      Snapshot2 baseline = snapshots.size() > 0 ? (Snapshot2) snapshots.get(0) : null;
      deltaFromBaseline = baseline == null ? 0 : (usedMemory - baseline.usedMemory);

      Snapshot2 previous = snapshots.size() > 0 ? (Snapshot2) snapshots.peek() : null;
      deltaFromPrevious = previous == null ? 0 : (usedMemory - previous.usedMemory);

      // check node counts

      for (int i = 0; i < model.getColumnSpecCount(); i++)

        if (model.getColumnSpec(i) instanceof NodeCountColumn) {

          NodeCountColumn cs = (NodeCountColumn) model.getColumnSpec(i);

          // Stored per column so NodeCountColumn can look up its own count later.
          nodeCounts.put(cs, new Integer(cs.counter.count));

        }


      // The whole stack is passed as the rows, then the new last row is scrolled into view.
      snapshots.add(this);
      model.setRows(snapshots);

      Rectangle bounds = table.getCellRect(snapshots.size() - 1, 0, true);
      table.scrollRectToVisible(bounds);

    }

  }

  private abstract class AbstractMegabyteColumn extends AbstractSnapshotColumn {

    AbstractMegabyteColumn(String name) {

      super(name);

      setColumnClass(Number.class);
      setPreferredWidth(150);

      NumberFormat f = DecimalFormat.getInstance();
      f.setMaximumFractionDigits(2);
      f.setMinimumFractionDigits(2);

      setCellRenderer(new NumberCellRenderer(f));

    }

    protected abstract long getBytes(Snapshot2 snapshot);

    @Override
    public final Object getCellValue(Snapshot2 snapshot) {
      // Bytes to megabytes as a float, e.g. 52428800 gives 50.00; negative deltas stay negative.
      return new Float(getBytes(snapshot) / (1024f * 1024f));
    }

  }

  private class MemoryColumn extends AbstractMegabyteColumn {

    MemoryColumn() {
      super("Memory (MB)");
    }

    @Override
    protected long getBytes(Snapshot2 snapshot) {
      return snapshot.usedMemory;
    }

  }

  private class BaselineDeltaColumn extends AbstractMegabyteColumn {

    BaselineDeltaColumn() {
      super("~Baseline");
    }

    @Override
    protected long getBytes(Snapshot2 snapshot) {
      return snapshot.deltaFromBaseline;
    }

  }

  private class PreviousDeltaColumn extends AbstractMegabyteColumn {

    PreviousDeltaColumn() {
      super("~Previous");
    }

    @Override
    protected long getBytes(Snapshot2 snapshot) {
      return snapshot.deltaFromPrevious;
    }

  }

  private class InterimSnapshotAction extends BaseAction {

    @Override
    public void perform(Action source) {

      new Snapshot2("Interim snapshot");

    }

  }

  private class SaveSnapshotAction extends BaseAction {

    @Override
    public void perform(Action source) {

      int type;
      String msg;

      try {

        // Any failure, from a missing class through failed instantiation or invocation, goes to
        // the catch block and ends in an error dialog instead of a thrown exception.
        Class c = Class.forName("com.yourkit.api.Controller");

        Method m = c.getMethod("captureMemorySnapshot");
        Object o = c.newInstance();
        // The capture call's return value is taken as the saved file path.
        String path = (String) m.invoke(o);

        type = JOptionPane.INFORMATION_MESSAGE;
        msg = "<html>The memory snapshot file has been saved to " + path;

      } catch (Exception e) {

        type = JOptionPane.ERROR_MESSAGE;
        msg = "<html>Unable to create and/or save memory snapshot<p>" +
                "This is because <ol>" +
                "<li>The yjp-controller-api-redist.jar is not on your class path, or " +
                "<li>The application is not running in profile mode, or" +
                "<li>Something else went wrong..." +
                "</ol>" +
                "Whichever, please note that this is a backdoor feature and not really supported ;-)";

      }

      // Shown on both paths, with the message type chosen above.
      JOptionPane.showMessageDialog(MemoryStatsDialog.this, msg, "Save memory snapshot", type);

    }

  }

}
