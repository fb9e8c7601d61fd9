/*
 * Rows are snapshots, shown by columns derived from SnapshotColumn. That base class also accepts
 * depot rows by reading the depot's snapshot at index 0, which lets ProjectTableModel reuse these
 * columns. setDepot lists every snapshot of a depot, while setSnapshotsAfter lists only those
 * following a given snapshot. Both replace all rows.
 */
package com.miretra.seaview.repository;

import com.miretra.seaview.Depot;
import com.miretra.seaview.Snapshot;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.DateCellRenderer;
import com.miretra.widgets.renderers.NumberCellRenderer;
import com.miretra.widgets.renderers.ValueCellRenderer;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Table model listing the snapshots of a depot.
 */

public class SnapshotTableModel extends BaseTableModel {

  public SnapshotTableModel(RepositoryContext context) {
    super(true);

    addColumn(new LabelColumn(context));
    addColumn(new DateColumn());
    addColumn(new ClassCountColumn());

  }

  public void setDepot(Depot depot) {
    List data = new ArrayList();
    // Rows follow the depot's snapshot index order, starting at 0.
    for (int i = 0; i < depot.getNumSnapshots(); i++) {
      data.add(depot.getSnapshotAt(i));
    }
    super.setRows(data);
  }

  public void setSnapshotsAfter(Snapshot from) {
    List data = new ArrayList();
    // Starts one past the given snapshot's index. Example: with 5 snapshots and from at index 2,
    // the rows are the snapshots at 3 and 4; if from is the last one, the table is empty.
    for (int i = from.getDepot().indexOf(from) + 1; i < from.getDepot().getNumSnapshots(); i++) {
      data.add(from.getDepot().getSnapshotAt(i));
    }
    super.setRows(data);
  }

  /**
   * extractValue is final, so subclasses only map a Snapshot to a value. A depot with no snapshots
   * gives null, and any other row object passes through unchanged.
   */
  public static abstract class SnapshotColumn extends ColumnSpec {
    @Override
    public final Object extractValue(Object obj) {
      if (obj instanceof Depot) {
        Depot depot = (Depot) obj;
        return (depot.getNumSnapshots() == 0) ? null : extractSnapshotValue(depot.getSnapshotAt(0));
      } else if (obj instanceof Snapshot) {
        return extractSnapshotValue((Snapshot) obj);
      } else {
        return obj;
      }
    }

    protected abstract Object extractSnapshotValue(Snapshot snapshot);

  }

  /**
   * Returns the snapshot itself so the context's repository provider renders its text.
   */
  public static class LabelColumn extends SnapshotColumn {
    public LabelColumn(RepositoryContext context) {
      setName("Label");
      setColumnClass(Snapshot.class);
      setPreferredWidth(140);
      setCellRenderer(new TextProviderRenderer(context.getRepositoryProvider()));
    }

    @Override
    protected Object extractSnapshotValue(Snapshot snapshot) {
      return snapshot;
    }
  }

  public static class VersionColumn extends SnapshotColumn {
    public VersionColumn() {
      setName("Version");
      setColumnClass(Snapshot.class);
      setPreferredWidth(140);
      setCellRenderer(new ValueCellRenderer());
    }

    @Override
    protected Object extractSnapshotValue(Snapshot snapshot) {
      // The Version column shows the snapshot's label value.
      return snapshot.getLabel();
    }
  }

  public static class DateColumn extends SnapshotColumn {
    public DateColumn() {
      setName("Date");
      setColumnClass(Date.class);
      setPreferredWidth(100);
      // Dates use the default locale's short date format.
      setCellRenderer(new DateCellRenderer(DateFormat.getDateInstance(DateFormat.SHORT)));
    }

    @Override
    protected Object extractSnapshotValue(Snapshot snapshot) {
      return snapshot.getTimestamp();
    }
  }

  public static class ClassCountColumn extends SnapshotColumn {
    public ClassCountColumn() {
      setName("#Classes");
      setColumnClass(String.class);
      setPreferredWidth(80);
      setToolTip("#Classes (outer)");
      setCellRenderer(new NumberCellRenderer(NumberFormat.getIntegerInstance()));
    }

    @Override
    protected Object extractSnapshotValue(Snapshot snapshot) {
      // A size of zero or less gives null instead of a number.
      int sz = snapshot.getSize();
      return sz > 0 ? new Integer(sz) : null;
    }
  }

}
