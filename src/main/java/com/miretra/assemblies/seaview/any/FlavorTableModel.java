/*
 * A table model that lists flavors from a repository in four columns: a tickbox, the flavor
 * itself, its provider's vendor and its version. setRepository rebuilds the rows in one of two
 * modes. Installed-only mode shows pre-ticked repository entries that either update an installed
 * flavor or match the given FlavorInfo's name. The other mode shows only entries not installed at
 * all and pre-ticks the one named by the FlavorInfo. The tick is the AvailableFlavor's installed
 * field, which the install panel reads to choose what to download.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.FlavorInfo;
import com.miretra.flavor.FlavorList;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;

import java.util.ArrayList;
import java.util.List;

public class FlavorTableModel extends BaseTableModel
{
  private final FlavorList installed;
  private final boolean showInstalledOnly;
  private final FlavorInfo site;

  public FlavorTableModel(FlavorList forType, boolean showInstalledOnly, FlavorInfo site)
  {
    super(true);
    this.installed = forType;
    this.showInstalledOnly = showInstalledOnly;
    this.site = site;

    // The order matters: setValueAt treats column 0 as the tickbox, so InstallColumn must be added
    // first.
    addColumn(new InstallColumn());
    addColumn(new NameColumn());
    addColumn(new ProviderColumn());
    addColumn(new VersionColumn());
  }

  public void setRepository(FlavorRepository repo)
  {
    // A null repository leaves this list empty, which clears the table.
    List rows = new ArrayList();

    if (repo != null) {
      if (this.showInstalledOnly)
      {
        for (int i = 0; (this.installed != null) && (i < this.installed.getNamedFlavorCount()); i++) {
          com.miretra.flavor.Flavor installedFlavor = this.installed.getNamedFlavor(i);

          FlavorRepository.AvailableFlavor flavor = repo.findByName(installedFlavor.getName());

          // With no site, a row appears only if the repository version is strictly newer, for
          // example installed 1.0 and repository 1.1. With a site, only the flavor whose name
          // equals the site's name appears, whatever its version.
          if ((flavor != null) && ((((this.site == null) && (flavor.version.compareTo(installedFlavor.getVersion()) > 0))) || (((this.site != null) && (flavor.name.equals(this.site.name))))))
          {
            // The tick is set on the repository's own object, so it stays with that object after
            // the rows change.
            flavor.installed = true;
            rows.add(flavor);
          }
        }
      } else {
        for (int r = 0; r < repo.size(); r++)
        {
          FlavorRepository.AvailableFlavor af = repo.getAt(r);

          // Flavors that are already installed by name are left out of the table.
          if (this.installed.findFlavorByName(af.name) == null) {
            if ((this.site != null) && (af.name.equals(this.site.name))) {
              af.installed = true;
            }

            rows.add(af);
          }
        }
      }
    }
    setRows(rows);
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    if ((columnIndex == 0) && ((aValue instanceof Boolean))) {
      FlavorRepository.AvailableFlavor af = (FlavorRepository.AvailableFlavor)getRowObject(rowIndex);
      // The Boolean that is passed in is ignored; every edit of column 0 flips the current tick.
      af.installed = (!af.installed);
      fireTableRowsUpdated(rowIndex, rowIndex);
    }
  }

  public class NameColumn extends ColumnSpec
  {
    public NameColumn()
    {
      super.setName("Name");
      super.setColumnClass(FlavorRepository.AvailableFlavor.class);
      super.setPreferredWidth(260);
    }

    @Override
    public Object extractValue(Object rowObject)
    {
      // Returns the whole flavor, so cells are rendered by whatever renderer handles the
      // AvailableFlavor column class.
      return rowObject;
    }
  }

  public class ProviderColumn extends ColumnSpec
  {
    public ProviderColumn()
    {
      super.setName("Provider");
      super.setColumnClass(String.class);
      super.setPreferredWidth(60);
    }

    @Override
    public Object extractValue(Object rowObject)
    {
      // Rows that are not AvailableFlavor objects are shown unchanged.
      return !(rowObject instanceof FlavorRepository.AvailableFlavor) ? rowObject : ((FlavorRepository.AvailableFlavor)rowObject).provider.getVendor();
    }

    @Override
    public boolean getSortable()
    {
      return true;
    }
  }

  public class VersionColumn extends ColumnSpec
  {
    public VersionColumn()
    {
      super.setName("Version");
      super.setColumnClass(String.class);
      super.setPreferredWidth(10);
    }

    @Override
    public Object extractValue(Object rowObject)
    {
      return !(rowObject instanceof FlavorRepository.AvailableFlavor) ? rowObject : ((FlavorRepository.AvailableFlavor)rowObject).version.toString();
    }
  }

  public class InstallColumn extends ColumnSpec
  {
    public InstallColumn()
    {
      super.setName("Install");

      super.setColumnClass(Boolean.class);
      super.setPreferredWidth(10);
    }

    @Override
    public Object extractValue(Object rowObject)
    {
      return !(rowObject instanceof FlavorRepository.AvailableFlavor) ? rowObject : Boolean.valueOf(((FlavorRepository.AvailableFlavor)rowObject).installed);
    }

    @Override
    public boolean getSortable()
    {
      return true;
    }
  }

  public class InstalledColumn extends ColumnSpec
  {
    public InstalledColumn()
    {
      super.setName("Installed");
      super.setColumnClass(String.class);
      super.setPreferredWidth(10);
    }

    @Override
    public Object extractValue(Object rowObject)
    {
      if ((rowObject instanceof FlavorRepository.AvailableFlavor)) {
        com.miretra.flavor.Flavor installedFlavor = FlavorTableModel.this.installed.findFlavorByName(((FlavorRepository.AvailableFlavor)rowObject).name);
        // Shows the installed version as text, or null when no installed flavor has this name.
        return installedFlavor != null ? installedFlavor.getVersion().toString() : null;
      }
      return null;
    }
  }
}
