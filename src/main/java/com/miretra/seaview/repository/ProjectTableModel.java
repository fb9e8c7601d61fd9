/*
 * A table model with one row per depot of a project. The version, date and class-count columns
 * reuse the snapshot columns, which for a depot row read the depot's snapshot at index 0. The
 * project column and snapshot-count column add depot-level values. setSnapshots replaces all rows
 * at once.
 */
package com.miretra.seaview.repository;

import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.NumberCellRenderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ProjectTableModel extends BaseTableModel {

  public ProjectTableModel(RepositoryContext context) {

    super(true);
    addColumn(new ProjectColumn(context));
    addColumn(new SnapshotTableModel.VersionColumn());
    addColumn(new SnapshotTableModel.DateColumn());
    addColumn(new SnapshotTableModel.ClassCountColumn());
    addColumn(new SnapshotCountColumn());

  }

  /**
   * Rows are the depots in index order; a null project yields an empty table.
   */
  public void setSnapshots(Project project) {
    List data = new ArrayList();
    if (project != null) {
      for (int i = 0; i < project.getDepotCount(); i++) {
        data.add(project.getDepot(i));
      }
    }
    super.setRows(data);
  }

  /**
   * Returns the depot itself, so the context's shared repository provider decides the displayed
   * text.
   */
  public static class ProjectColumn extends ColumnSpec {
    public ProjectColumn(RepositoryContext context) {
      setName("Project");
      setColumnClass(Depot.class);
      setPreferredWidth(240);
      setCellRenderer(new TextProviderRenderer(context.getRepositoryProvider()));
    }

    @Override
    public Object extractValue(Object obj) {
      return obj;
    }
  }

  /**
   * Turns a depot row into its snapshot count as an Integer; any other row object is passed
   * through unchanged.
   */
  public static class SnapshotCountColumn extends ColumnSpec {
    public SnapshotCountColumn() {
      setName("#Snapshots");
      setColumnClass(Integer.class);
      setPreferredWidth(120);
      setCellRenderer(new NumberCellRenderer(NumberFormat.getIntegerInstance()));
    }

    @Override
    public Object extractValue(Object obj) {
      if (obj instanceof Depot) {
        Depot ed = (Depot) obj;
        return new Integer(ed.getNumSnapshots());
      } else {
        return obj;
      }
    }
  }

  /**
   * Same pattern as the snapshot count, using the depot's diagram count.
   */
  public static class DiagramCountColumn extends ColumnSpec {
    public DiagramCountColumn() {
      setName("#Diagrams");
      setColumnClass(Integer.class);
      setPreferredWidth(120);
      setCellRenderer(new NumberCellRenderer(NumberFormat.getIntegerInstance()));
    }

    @Override
    public Object extractValue(Object obj) {
      if (obj instanceof Depot) {
        Depot ed = (Depot) obj;
        return new Integer(ed.getNumberOfDiagrams());
      } else {
        return obj;
      }
    }
  }

}
