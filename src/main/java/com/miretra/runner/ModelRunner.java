/*
 * Supplies an XbModel for one flavor. load resolves the flavor, installing it through the registry
 * if none was given, and checks its license. If a runner command is set, it runs that command
 * through ExternalRunner to produce the data file whose path is flavorName, then builds the graph
 * with GraphDataLoader. The runner's log goes to last-runner.log in the user's home directory, or
 * in the working directory if home is unusable. When the license check fails, LicenseNotice shows
 * an HTML dialog with the machine id, or returns the same notice as plain text when no display
 * exists.
 */
package com.miretra.runner;

import com.miretra.brands.Branding;
import com.miretra.foundation.xb.XbModel;
import com.miretra.foundation.xb.ModelSource;
import com.miretra.logging.HeadwayLogger;
import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorException;
import com.miretra.flavor.FlavorException2;
import com.miretra.flavor.FlavorRegistry;
import com.miretra.flavor.FlavorSource;
import com.miretra.util.BrowserLauncher;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobCancelledException;
import com.miretra.util.license.MachineId;
import com.miretra.widgets.OkCancelDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class ModelRunner implements ModelSource, FlavorSource {

  /**
   * Not final, because load fills it lazily from the registry when the constructor got null.
   */
  Flavor flavor;
  final String flavorName;
  /**
   * Null means no external run. The data file at flavorName must then already exist.
   */
  final String[] runnerCommand;
  final File logFile;
  final FlavorRegistry flavorPool;

  /**
   * Constructor without a runner command
   */
  public ModelRunner(FlavorRegistry flavorPool, Flavor flavor, String flavorName) {
    this(flavorPool, flavor, flavorName, null);
  }

  public ModelRunner(FlavorRegistry flavorPool, Flavor flavor, String flavorName, String[] runnerCommand) {
    this.flavor = flavor;
    this.flavorName = flavorName;
    this.runnerCommand = runnerCommand;
    this.flavorPool = flavorPool;

    // With a null fallback this returns null when the home property is missing or not a directory,
    // which selects the relative log path below.
    File fallback = resolveHomeFile(System.getProperty("user.home"), null);

    if (fallback != null)
      logFile = new File(fallback, "last-runner.log");
    else
      logFile = new File("last-runner.log");
  }

  /**
   * Returns the named directory only if it exists and is a directory. Otherwise, or if checking
   * throws, it returns fallback. For example, a home path naming a plain file yields fallback.
   */
  static File resolveHomeFile(String homeDirectory, File fallback) {
    File homeFile = fallback;

    try
    {
      if(homeDirectory != null)
      {
        homeFile = new File(homeDirectory);

        if(!(homeFile.exists() && homeFile.isDirectory()))
          homeFile = fallback;
      }
    }
    catch(Exception ex)
    {
      homeFile = fallback;
    }

    return homeFile;
  }

  public boolean isAvailable() {
    return true;
  }

  public boolean isRemote() {
    return false;
  }


  public XbModel load(Job progress) throws Exception {


    // The registry is consulted only when no flavor was supplied. It may install the flavor,
    // reporting progress on the same job.
    if(flavor == null && flavorPool != null)
      flavor = flavorPool.findOrInstallFlavor(flavorName, progress);

    if (flavor != null) {

      try {
        // A failed check shows a modal notice and then reports a cancel, not an error. Without a
        // display, the notice's text fails the load instead.
        flavor.checkLicense();
      } catch (FlavorException2 ex) {

        if (GraphicsEnvironment.isHeadless())
          throw new FlavorException(new LicenseNotice().getUnlicensedText(flavor), ex);

        // show dialog
        new LicenseNotice().showUnlicensedDialog(flavor);
        throw new JobCancelledException();
      }

      if (runnerCommand != null) {
        // ExternalRunner does all its work in its constructor, so the instance is not kept.
        new ExternalRunner(this, progress, logFile);
        // Checked before inspecting the output so that a cancelled run surfaces as a cancellation,
        // not as the missing-file error.
        progress.checkInterrupted();
        File fileFlavorName = new File(flavorName);
        // A missing or zero-length data file is treated as a failed run, and the log content is
        // embedded in the message.
        if (!fileFlavorName.exists() || fileFlavorName.length() == 0){
          String errmsg = "It looks as though the runner failed. See logfile \n"+
              logFile.getAbsolutePath() + "\n"+
              "for details." + "\n\n"+ "Error Details\n"+ readLogFile();
          throw new Exception(errmsg);
        }
      }


      // The loader parses and resolves inside its constructor, so its graph is complete here.
      GraphDataLoader loader = new GraphDataLoader(progress, this);
      return new XbModel(loader.graph, this);

    } else throw new java.lang.IllegalStateException("Required flavor is undetermined.");

  }

  /**
   * Reads the log and puts a newline before each line. A log that exists but yields no text
   * becomes "Error Reading Logfile". A log that does not exist gives an empty string. Read errors
   * are logged, not thrown.
   */
  private String readLogFile() {
    FileInputStream logFileInputStream = null;
    InputStreamReader logStreamReader = null;
    BufferedReader logStreamReaderBuffered = null;
    String log = "";
    if (logFile.exists()){
      try {
        logFileInputStream = new FileInputStream(logFile);
        logStreamReader = new InputStreamReader(logFileInputStream);
        logStreamReaderBuffered = new BufferedReader(logStreamReader);
        String line;
        while ((line = logStreamReaderBuffered.readLine())!= null) {
          log += ("\n" + line);
        }
        logFileInputStream.close();
        logStreamReader.close();
        logStreamReaderBuffered.close();
      } catch (FileNotFoundException ex) {
        HeadwayLogger.info("Logfile not found check manually");
        HeadwayLogger.logStackTrace(ex);
      } catch (IOException ex) {
        HeadwayLogger.info("Error reading logfile ");
        HeadwayLogger.logStackTrace(ex);
      } finally {
        logFileInputStream = null;
        logStreamReader = null;
        logStreamReaderBuffered = null;
        if (log.length() < 1) log = "Error Reading Logfile";
      }
    }
    return log;
  }


  public Flavor getFlavor() {
    return flavor;
  }


  /**
   * Never.
   */
  public boolean isLicensed() {
    return false;
  }

  /**
   * <p>Description: Dialog displaying license info.
   */

  private class LicenseNotice implements HyperlinkListener, ClipboardOwner {

    /**
     * MessageFormat treats single quotes as quoting, so face='Arial' reaches the HTML as
     * face=Arial. The placeholders are {0} the red heading, {1} the status text, {2} and {3} the
     * mail links, {4} the machine id, and {5} the copy link.
     */
    private final MessageFormat messageFormat =
        new MessageFormat(
            "<html><body><basefont face='Arial'>" +
            "<b>{0}</b>" +
            "<p>{1}." +
            "<p>For general queries and evaluation licenses, please contact {2}." +
            "<p>To purchase a license for a specific flavor or flavor domain (e.g. com.mycompany.*), please contact {3}." +
            "<p>Please note that our licensing requires your machine id when ordering. " +
            "The id on this machine is <b>{4}</b> (click {5} to copy to clipboard)."
        );

    /**
     * Computed once per notice and used by the dialog, the plain text and the clipboard copy.
     */
    final String machineId = MachineId.getInstance().toString();


    public void showUnlicensedDialog(Flavor flavor) {

      StringBuffer err = new StringBuffer();
      err.append("<font color=red>").
          append("Unlicensed flavor: ").
          append(flavor.getName()).
          append("</font>");

      // The order must match the placeholders in messageFormat. Arguments are inserted as given,
      // without quote processing.
      final Object[] args = {
        err,
        getAction(flavor),
        mailtoLink("support@vendor.example"),
        mailtoLink("sales@vendor.example"),
        machineId,
        "<a href='https://zzz/zzz'>here</a>"
      };

      JEditorPane infoPane = createInfoPane(messageFormat.format(args));
      // A throwaway JDialog is created only to borrow the default dialog background colour.
      infoPane.setBackground(new JDialog().getContentPane().getBackground()); // use the dialog background
      infoPane.setPreferredSize(new Dimension(400, 300));

      JScrollPane infoScroll = new JScrollPane(infoPane);
      infoScroll.setPreferredSize(new Dimension(400, 300));
      infoScroll.setBorder(null);

      LicenseDialog dialog = new LicenseDialog(infoScroll);

      dialog.setVisible(true);

    }


    /**
     * The notice as plain text: the flavor, its license status and this machine's id.
     */
    public String getUnlicensedText(Flavor flavor) {
      // Shares the status text from getAction with the dialog, but drops the HTML and mail links.
      return "Unlicensed flavor: " + flavor.getName() + ". " + getAction(flavor) + ". " +
          "Please note that our licensing requires your machine id when ordering. " +
          "The id on this machine is " + machineId + ".";
    }


    private String getAction(Flavor flavor) {
      // A flavor-specific status, when present, replaces the generic refusal and points to the
      // About dialog.
      String message = flavor.getLicenseStatus();
      if(message != null)
        return message + ". See the Licensed Flavors Tab in the About Dialog for more information on installed and licensed flavors";
      return "Sorry, you need a license to use this flavor";
    }


    private JEditorPane createInfoPane(String text) {

      JEditorPane infoPane = new JEditorPane();

      infoPane.setEditable(false);
      infoPane.setContentType("text/html");
      infoPane.setEditorKit(new HTMLEditorKit());
      infoPane.setText(text);
      infoPane.addHyperlinkListener(this);

      // Keeps the caret at the start so the scroll pane opens at the top of the notice.
      infoPane.moveCaretPosition(0);
      infoPane.select(0, 0);

      return infoPane;

    }


    private String mailtoLink(String address) {
      return "<a href='mailto:" + address + "'>" + address + "</a>";
    }


    public void hyperlinkUpdate(HyperlinkEvent event) {

      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        // The https link is the copy-to-clipboard action. Every other activated link is passed to
        // the browser launcher.
        if ("https".equals(event.getURL().getProtocol())) {
          StringSelection selection = new StringSelection(machineId);
          Clipboard clipboard =
              Toolkit.getDefaultToolkit().getSystemClipboard();
          clipboard.setContents(selection, this);
        } else { // mailto link
          BrowserLauncher.openUrl(null, event.getURL().toString());
        }
      }

    }


    /**
     * Nothing is needed when another owner replaces the copied machine id.
     */
    public void lostOwnership(Clipboard clip, Transferable content) {
    }


    private class LicenseDialog extends OkCancelDialog {

      LicenseDialog(Component dialog) {

        super(null, true);

        setTitle(Branding.getBrand().getAppName());

        super.setContent(dialog);

        getButton(0).setEnabled(true);
        // Hiding the second button leaves a single button, and both handlers simply hide the
        // dialog.
        getButton(1).setVisible(false);

        pack();

      }


      @Override
      protected void onCancel() {
        setVisible(false);
      }


      @Override
      protected void onOk() {
        setVisible(false);
      }

    }

  }

}
