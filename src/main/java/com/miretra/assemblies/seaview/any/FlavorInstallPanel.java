/*
 * Builds a wizard page where the user picks a flavor site, browses the flavors it offers in a
 * tickbox table and installs the ticked ones. Changing the site fires a change event that
 * reconnects the table to the selected repository, and selecting a single row shows its
 * description. When the wizard validates the page, the ticked rows are gathered into a shared list
 * and a background thread runs a download job through the workspace job manager. That job
 * downloads each flavor into the pack's flavors directory, deletes the homes of installed flavors
 * with the same name and reloads the pack's flavor list.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.FlavorInfo;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.job.CancelledRuntimeException;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobCancelledException;
import com.miretra.util.job.ProgressJob;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FlavorInstallPanel extends WizardPage
  implements ChangeListener, ListSelectionListener {
  public static final int SPACING_SMALL = 1;
  public static final int SPACING_MEDIUM = 2;
  public static final int SPACING_LARGE = 3;
  private final FlavorRepoPanel repoPanel;
  protected final FlavorTablePanel flavorTable;
  protected final JScrollPane tableScroll;
  private final Box mainBox;
  private final AnyLanguagePack languagePack;
  private final DescriptionPanel descriptionPanel = new DescriptionPanel();
  /**
   * Rebuilt on each validate call and read later by DownloadThread, so the list is handed from the
   * validating thread to the download thread.
   */
  private ArrayList selectedFlavors;

  public FlavorInstallPanel(AnyLanguagePack languagePack, boolean showInstalledOnly, FlavorInfo site)
  {
    this.languagePack = languagePack;

    // Puts the incoming site at the front of the recent repositories so the site panel offers it.
    // A malformed URL throws from the FlavorSite constructor and is ignored, which leaves the list
    // unchanged.
    if ((site != null) && (site.site != null)) {
      try {
        languagePack.recentRepositories.push(new FlavorSite(site.site, null));
      }
      catch (Exception e) {
      }
    }
    this.repoPanel = new FlavorRepoPanel(languagePack.recentRepositories);

    this.flavorTable = new FlavorTablePanel(languagePack.getFlavors(), showInstalledOnly, site);
    this.tableScroll = this.flavorTable.createScrollPane();

    this.mainBox = Box.createVerticalBox();

    // A subclass can override getIndent to add a left margin to the whole page.
    if (getIndent() > 0) {
      this.mainBox.setBorder(BorderFactory.createEmptyBorder(0, getIndent(), 0, 0));
    }

    addRow(this.mainBox, new Object[] { "Flavor site: ", null }, 3);
    addRow(this.mainBox, new Object[] { this.repoPanel }, 10);

    addRow(this.mainBox, new Object[] { "Flavors: ", null }, 3);
    addRow(this.mainBox, new Object[] { this.tableScroll }, 0);
    addRow(this.mainBox, new Object[] { this.descriptionPanel }, 0);

    setLayout(new BorderLayout());
    add(this.mainBox, "Center");

    // Both listeners are attached before the fire below, so that first fire reaches stateChanged
    // and loads the table for the initially selected site.
    this.flavorTable.getSelectionModel().addListSelectionListener(this);
    this.repoPanel.addChangeListener(this);

    this.repoPanel.fireChangeListeners();
  }

  protected int getIndent()
  {
    return 0;
  }

  @Override
  public String getTitle()
  {
    return "Install flavors";
  }

  @Override
  public String getDescription()
  {
    return "The table below lists the available flavors on the specified site. To install, tick the relevant checkbox(es), and then <b>OK</b> to begin installation. After downloads are complete, select <b>File/New</b> and choose the desired <code>flavor</code> from the <b>Project type</b> dropdown to begin the project creation wizard.";
  }

  @Override
  public void loadData(Object data)
  {
  }

  @Override
  public String getError()
  {
    return null;
  }

  @Override
  public boolean validate(Object data)
  {
    // Here an AvailableFlavor's installed field is the tick state set through the Install column,
    // not whether the flavor is on disk. Rows that are not AvailableFlavor objects are skipped.
    this.selectedFlavors = new ArrayList();

    for (int f = 0; f < this.flavorTable.getRowCount(); f++)
    {
      if ((this.flavorTable.getRowObject(f) instanceof FlavorRepository.AvailableFlavor)) {
        FlavorRepository.AvailableFlavor flavor = (FlavorRepository.AvailableFlavor)this.flavorTable.getRowObject(f);
        if (flavor.installed) {
          this.selectedFlavors.add(flavor);
        }
      }
    }

    // A download starts only if at least one row is ticked and the flavors directory exists.
    // Either way validate returns true, so the wizard moves on.
    if ((this.selectedFlavors.size() > 0) && (this.languagePack.flavorsDir.exists())) {
      DownloadThread downloadThread = new DownloadThread();
      downloadThread.start();
    }

    return true;
  }

  public void stateChanged(ChangeEvent e)
  {
    // Every site change reconnects the table with no preselected flavor.
    refreshFlavors(null);
  }

  public void valueChanged(ListSelectionEvent e)
  {
    if (this.descriptionPanel != null) {
      // The description shows only when exactly one row is selected; no selection or several rows
      // clears it.
      if (this.flavorTable.getSelectedRowCount() == 1) {
        FlavorRepository.AvailableFlavor flavor = this.flavorTable.getSelectedFlavor();
        if (flavor != null) {
          this.descriptionPanel.setDescription(flavor.description);
        }
        else {
          this.descriptionPanel.setDescription(null);
        }
      }
      else {
        this.descriptionPanel.setDescription(null);
      }
    }

    refresh();
  }

  private void refreshFlavors(String currentFlavor)
  {
    try
    {
      // If the selected site text is not a valid URL, the table shows a message quoting what was
      // typed instead of flavors.
      this.flavorTable.connect(this.repoPanel.getSelectedRepo(), currentFlavor);
    }
    catch (MalformedURLException e)
    {
      this.flavorTable.setMessage("Invalid URL \"" + this.repoPanel.getSelectedText() + "\" entered.");
    }

    // Runs whether or not connecting succeeded, so the page reflects the new table state.
    refresh();
  }

  public void setControlsEnabled(boolean enabled)
  {
    this.repoPanel.setEnabled(enabled);
    this.tableScroll.setEnabled(enabled);
    this.flavorTable.setEnabled(enabled);
    this.flavorTable.getTableHeader().setEnabled(enabled);
  }

  private class DescriptionPanel extends JPanel
  {
    private JLabel descriptionLabel;

    public DescriptionPanel()
    {
      this.descriptionLabel = new JLabel();
      setBorder(new TitledBorder("Description"));
      setLayout(new BorderLayout());

      add(this.descriptionLabel, "Center");
    }

    public void setDescription(String description)
    {
      // Null becomes a few spaces rather than an empty string, so the label keeps the height of
      // one text line.
      this.descriptionLabel.setText(description == null ? "    " : description);
    }
  }

  /**
   * Job that downloads the chosen flavors one by one, reporting a progress step after each.
   */
  private class FlavorDownloadTask extends Job
  {
    final File targetDir;
    final ArrayList flavors;

    public FlavorDownloadTask(File targetDir, ArrayList flavors)
    {
      super("Downloading flavors...", false, true);
      this.targetDir = targetDir;
      this.flavors = flavors;
    }

    @Override
    protected final Object execute()
      throws Exception
    {
      long ms = System.currentTimeMillis();

      HeadwayLogger.info(" starting download of all flavors");
      // The progress total is the number of flavors, and each loop pass below adds one step.
      ProgressJob job = new ProgressJob(this, "Downloading flavors", this.flavors.size());
      fireProgressStart(job);
      for (int f = 0; f < this.flavors.size(); f++) {
        FlavorRepository.AvailableFlavor flav = (FlavorRepository.AvailableFlavor)this.flavors.get(f);
        List siblings = new ArrayList();
        // Collects the home directories of installed flavors with the same name before
        // downloading. The pack's flavor list is not reloaded until after the loop, so it still
        // describes the old installation.
        for (int i2 = 0; i2 < FlavorInstallPanel.this.languagePack.getFlavors().getFlavorCount(); i2++) {
          com.miretra.flavor.Flavor installedFlavor = FlavorInstallPanel.this.languagePack.getFlavors().getFlavor(i2);
          if (flav.name.equals(installedFlavor.getName())) {
            siblings.add(installedFlavor.getHome());
          }
        }
        // If this throws, the exception leaves execute before the deletion below, so the old
        // directories stay and the remaining flavors are not downloaded.
        flav.downloadTo(this.targetDir);

        // remove the directories of previously installed versions of this flavor
        for (Iterator i = siblings.iterator(); i.hasNext(); ) {
          File f2 = (File)i.next();
          if (f2.isDirectory()) {
            deleteRecursively(f2);
          }
        }
        fireProgress(job, true);
      }

      // Reloads once, after every flavor in the list has been downloaded.
      FlavorInstallPanel.this.languagePack.loadFlavors(null);

      long ms2 = System.currentTimeMillis();
      System.out.println("[INFO] time to download and load all flavors was " + (ms2 - ms));

      // Not reached when a download throws.
      fireProgressEnd(job);

      return null;
    }

    /**
     * Deletes depth first and stops at the first failure, which can leave a partly deleted tree. A
     * directory whose listing returns null is reported as a failure without deleting anything.
     */
    private boolean deleteRecursively(File dir)
    {
      if (dir.isDirectory()) {
        String[] children = dir.list();
        if (children == null) {
          return false;
        }
        for (int i = 0; i < children.length; i++) {
          boolean success = deleteRecursively(new File(dir, children[i]));
          if (!(success)) {
            return false;
          }
        }
      }

      // Deletes a plain file directly; a directory is deleted only after all its children were
      // removed.
      return dir.delete();
    }
  }

  /**
   * Runs the download job off the calling thread, using the flavors directory and selection as
   * they are when run starts.
   */
  private class DownloadThread extends Thread
  {
    private DownloadThread()
    {
    }

    @Override
    public void run()
    {
      try
      {
        FlavorInstallPanel.FlavorDownloadTask task = FlavorInstallPanel.this.new FlavorDownloadTask(FlavorInstallPanel.this.languagePack.flavorsDir, FlavorInstallPanel.this.selectedFlavors);
        // Cancellation is logged at info level and any other failure at severe level; nothing
        // escapes, so the thread ends quietly.
        FlavorInstallPanel.this.languagePack.getController().getWorkspace().getJobManager().run(task);
      } catch (JobCancelledException jce) {
        HeadwayLogger.info(" Extract job was cancelled!");
      } catch (CancelledRuntimeException cre) {
        HeadwayLogger.info(" Extract job was cancelled!");
      } catch (Exception e) {
        Logger.getLogger("com.miretra").severe(" Extract job failed: " + e.getMessage());
      }
    }
  }
}
