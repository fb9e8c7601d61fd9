/*
 * Shows the flavors offered by a remote site in a one-column table and keeps it in step with a
 * background load. connect posts a "Connecting..." row and starts a FlavorLoader thread that opens
 * the site's repository; on success the table gets a FlavorRepositoryModel on the event thread
 * with the requested flavor or the first row selected, and on failure it shows a message or asks
 * for proxy settings and retries. Status messages are a single-row model whose row is the message
 * string, so row objects are either strings or AvailableFlavor values. The repository field is
 * written from the loader thread.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.FlavorInfo;
import com.miretra.flavor.FlavorList;
import com.miretra.util.tasks.BackgroundTask;
import com.miretra.widgets.SwingUtils;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.SortableTable;
import com.miretra.widgets.renderers.TableScroller;

import java.awt.GridLayout;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class FlavorTablePanel extends SortableTable {


  private FlavorList project;
  private boolean showAll;
  private FlavorInfo flavorSpec;
  private FlavorRepository repository;

  private FlavorLoader loader;


  public FlavorTablePanel(FlavorList project, boolean showAll, FlavorInfo flavorSpec) {
    super(true);

    this.project = project;
    this.showAll = showAll;
    this.flavorSpec = flavorSpec;

    // Starts as one empty message row until connect is called.
    setModel(new FlavorTableModel(""));
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

  }


  public void setMessage(String message) {
    // setModel changes Swing state, so code off the event thread must post its message through
    // SwingUtilities.invokeLater, as the loader does.
    if (!SwingUtilities.isEventDispatchThread())
      throw new RuntimeException("table message must be set in event thread");

    setModel(new FlavorTableModel(message));
  }


  public void connect(FlavorSite site, String top) {

    // The editable site combo fires twice for one Enter; the load of that site still running
    // serves both.
    if (loader != null && loader.isAlive() && site != null && site.equals(loader.source))
      return;

    setMessage("Connecting...");

    // The old loader checks its cancel flag only after loadRepository returns. A cancelled load
    // that is still running therefore ends without touching the table, whether it succeeds or
    // fails.
    if (loader != null)
      loader.cancel();

    // top names the flavor to select once the list arrives; the failed flag is set only on the
    // proxy-cancel path.
    loader = new FlavorLoader(site, top, false);
    loader.start();
  }

  /**
   * Returns null when the model has no items, nothing is selected (lead index -1) or the row is a
   * message rather than a flavor.
   */
  public FlavorRepository.AvailableFlavor getSelectedFlavor() {

    if (getFlavorModel().getRowCount() > 0) {
      int i = getSelectionModel().getLeadSelectionIndex();
      // Message rows are strings, so they yield null here even when selected.
      return i == -1 || !(getFlavorModel().getRowObject(i) instanceof FlavorRepository.AvailableFlavor) ? null : (FlavorRepository.AvailableFlavor) getFlavorModel().getRowObject(i);
    }

    return null;
  }


  public FlavorRepository getRepository() {
    return repository;
  }


  public BaseTableModel getFlavorModel() {
    return ((BaseTableModel) super.getModel());
  }


  /**
   *
   * Table model for uninstalled flavors list panel
   */
  public class FlavorTableModel extends BaseTableModel {

    public FlavorTableModel(String message) {
      super(false);

      addColumn(new FlavorColumn());

      // The message string itself is the only row; FlavorColumn hands it to the renderer
      // unchanged.
      setRows(java.util.Collections.singletonList(message));
    }


    public class FlavorColumn extends ColumnSpec {
      public FlavorColumn() {
        super();
        setName("  ");
        setColumnClass(FlavorRepository.AvailableFlavor.class);
        setPreferredWidth(240);
      }

      @Override
      public Object extractValue(Object o) {
        // The row object is the cell value, so the renderer receives the AvailableFlavor or
        // message string directly.
        return o;
      }

    }



  }
  private class FlavorLoader extends BackgroundTask {

    final FlavorSite source;
    final String selectName;
    /**
     * When true, execute throws at once so the generic handler shows the connection-failed
     * message; set after the proxy dialog is cancelled.
     */
    final boolean failed;


    FlavorLoader(FlavorSite source, String selectName, boolean failed) {
      this.source = source;
      this.selectName = selectName;
      this.failed = failed;
    }

    @Override
    protected void execute() throws Exception {
      try {

        if (failed)
          throw new RuntimeException();

        // A null site leaves the "Connecting..." message in place.
        if (source == null)
          return;

        // Runs on the loader thread; a cancel arriving during this call is seen only at the check
        // below.
        final FlavorRepository repo = source.openRepository();

        if (isCancelled())
          return;

        SwingUtils.invokeLater(new BackgroundTask() {
          @Override
          protected void execute() {
            setModel(new FlavorRepositoryModel(project, showAll, flavorSpec));
            ((FlavorRepositoryModel) getFlavorModel()).setRepository(repo);

            if (((FlavorRepositoryModel) getFlavorModel()).getRowCount() > 0) {
              int ix = 0;
              // With selectName matching the third listed flavor, ix becomes repo.indexOf of it,
              // 2; a null or unknown name leaves the first row selected.
              if (selectName != null) {
                FlavorRepository.AvailableFlavor ifl = repo.findByName(selectName);
                if (ifl != null)
                  ix = repo.indexOf(ifl);
              }

              getSelectionModel().setSelectionInterval(ix, ix);
              TableScroller.scrollToRow(FlavorTablePanel.this, ix);

            } else {
              // Posted through SwingUtilities.invokeLater because setMessage rejects calls made
              // off the event thread.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  setMessage("No currently uninstalled flavors available at this site.");
                }
              });
            }
          }
        });

        // Assigned on the loader thread right after the model swap is posted.
        repository = repo;
      } catch (FileNotFoundException e) {
        if (isCancelled())
          return;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            setMessage("Required index file missing at \"" + source.getUrl() + "\".");
          }
        });

        repository = null;

      } catch (IOException e) {
        // Any other I/O failure is taken as a need for proxy credentials: the dialog stores host,
        // port, user and password in the http proxy system properties and reloads the same site
        // and selection, while Cancel starts a loader with failed set, which ends in the generic
        // failure message.
        if (isCancelled())
          return;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {

            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(0, 2));

            panel.add(new JLabel("Host:"));
            final JTextField textFieldHost = new JTextField(10);
            panel.add(textFieldHost);

            panel.add(new JLabel("Port:"));
            final JTextField textFieldPort = new JTextField();
            panel.add(textFieldPort);

            panel.add(new JLabel("Username:"));
            final JTextField textFieldUsername = new JTextField();
            panel.add(textFieldUsername);

            panel.add(new JLabel("Password:"));
            final JPasswordField textFieldPassword = new JPasswordField();
            panel.add(textFieldPassword);

            int retVal = JOptionPane.showConfirmDialog(FlavorTablePanel.this, panel, "Proxy Authentication Required", JOptionPane.OK_CANCEL_OPTION);
            if (retVal == JOptionPane.OK_OPTION) {

              String host = textFieldHost.getText();
              String port = textFieldPort.getText();

              System.setProperty("http.proxyHost", host);
              System.setProperty("http.proxyPort", port);

              final String username = textFieldUsername.getText();
              System.setProperty("http.proxyUser", username);
              final String password = new String(textFieldPassword.getPassword());
              System.setProperty("http.proxyPassword", password);
              // The retry replaces the loader field, so a later connect cancels it just as it
              // would the first loader.
              loader = new FlavorLoader(source, selectName, false);
              loader.start();
            } else {
              loader = new FlavorLoader(source, selectName, true);
              loader.start();
            }
          }
        });

      } catch (Exception e) {
        // Cancelled loads end silently here too, so a superseded site never overwrites the newer
        // site's table.
        if (isCancelled())
          return;

        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            setMessage("Connection to \"" + source.getUrl() + "\" failed or timedout.");
            JOptionPane.showMessageDialog(FlavorTablePanel.this, new String[] { "Connection to \"" + source.getUrl() + "\" failed or timedout.", "It may be possible you are behind proxy and need to configure proxy settings for java.",
                "Please visit troubleshoot section of help." }, "Connection failed or timedout.", JOptionPane.ERROR_MESSAGE);

          }
        });

        repository = null;

      }

    }
  }
}
