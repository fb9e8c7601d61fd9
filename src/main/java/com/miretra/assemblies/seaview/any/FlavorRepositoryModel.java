package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorInfo;
import com.miretra.flavor.FlavorList;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of the flavors a site offers, with a tick box to choose each for installing: all of
 * them, or only those not installed in that version, and only those of the flavor asked for when
 * one is.
 */
public class FlavorRepositoryModel extends BaseTableModel {

  private final FlavorList installed;
  private final boolean showAll;
  private final FlavorInfo flavorSpec;

  public FlavorRepositoryModel(FlavorList installed, boolean showAll, FlavorInfo flavorSpec) {
    super(false);
    this.installed = installed;
    this.showAll = showAll;
    this.flavorSpec = flavorSpec;
    ColumnSpec install = new ColumnSpec() {
      public Object extractValue(Object row) {
        return Boolean.valueOf(((FlavorRepository.AvailableFlavor) row).installed);
      }
    };
    install.setName("Install");
    install.setColumnClass(Boolean.class);
    install.setPreferredWidth(50);
    addColumn(install);
    ColumnSpec column = new ColumnSpec() {
      public Object extractValue(Object row) {
        return row;
      }
    };
    column.setName("Flavor");
    column.setColumnClass(FlavorRepository.AvailableFlavor.class);
    column.setPreferredWidth(240);
    addColumn(column);
  }

  /**
   * Shows the site's flavors, marking those installed.
   */
  public void setRepository(FlavorRepository repository) {
    List rows = new ArrayList();
    for (int i = 0; i < repository.size(); i++) {
      FlavorRepository.AvailableFlavor f = repository.getAt(i);
      if (flavorSpec != null && !flavorSpec.name.equals(f.name))
        continue;
      Flavor have = installed == null ? null : installed.findFlavorByName(f.name);
      if (showAll || have == null || have.getVersion().compareTo(f.version) < 0)
        rows.add(f);
    }
    setRows(rows);
  }

  /** Only the tick box can be changed. */
  public boolean isCellEditable(int row, int column) {
    return column == 0;
  }

  /** Ticks or clears the flavor for installing. */
  public void setValueAt(Object value, int row, int column) {
    if (column == 0) {
      ((FlavorRepository.AvailableFlavor) getRowObject(row)).installed = Boolean.TRUE.equals(value);
      fireTableCellUpdated(row, column);
    }
  }
}
