/*
 * A panel showing recent repository locations in a combo, with link buttons to create, add a local
 * or add a web repository. Picking a new combo entry records it in the context's recent list and
 * notifies registered change listeners. The add actions obtain a location through
 * chooseLocalRepository or askWebRepositoryUrl, then activateRepository pushes it and rebuilds the
 * combo from the recent list. The context's recent list must be set before construction.
 */
package com.miretra.seaview.repository;

import com.miretra.brands.Branding;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.util.tasks.BackgroundTask;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.LinkLabel;
import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.app.FileChooserRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel that lets the user select a repository from the recent list and
 * register new ones
 */

public class RepositorySelectorPanel extends JPanel {

  private final RepositoryContext context;

  private final JComboBox repositoryCombo;

  /**
   * Notified in registration order, each with a fresh ChangeEvent whose source is this panel.
   */
  private final List changeListeners = new ArrayList();

  private final BaseAction creationHandler;

  /**
   * Holds the link buttons so setEnabled can switch them; two or three depending on
   * creationHandler.
   */
  private final List buttons = new ArrayList(3);

  /**
   * The location last announced to listeners; comparing against it by identity stops repeated
   * action events for the same entry from re-notifying.
   */
  private RepositoryLocation selectedRepository = null;

  public RepositorySelectorPanel(RepositoryContext context, BaseAction creationHandler) {

    this.context = context;
    this.creationHandler = creationHandler;

    this.repositoryCombo = new JComboBox();
    // Uses its own ChooserCellRenderer rather than the context's shared provider.
    this.repositoryCombo.setRenderer(new TextProviderRenderer(new ChooserCellRenderer(context)));

    JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    if (creationHandler != null) {

      addButton("Create new", "Create a new local repository", new CreateNewAction(), buttonRow);

    }

    addButton("Add local", "Register a local area network repository (accessible via filesystem)", new AddLocalAction(), buttonRow);
    addButton("Add remote", "Register a web repository (accessible via http)", new AddRemoteAction(), buttonRow);

    setLayout(new BorderLayout());
    add(this.repositoryCombo, BorderLayout.NORTH);
    add(buttonRow, BorderLayout.SOUTH);
    // Width is left effectively unbounded, but height is capped at the preferred height so box
    // layouts do not stretch the panel vertically.
    this.setMaximumSize(new Dimension(10000, this.getPreferredSize().height));

    repositoryCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        RepositoryLocation repository = getSelectedRepository();

        // This listener is attached before the first reloadRepositories, so selection changes made
        // while filling the combo can also pass through here.
        if (repository != null && repository != selectedRepository) {
          selectedRepository = repository;
          context.getRecentRepositories().push(repository);
          for (int i = 0; i < changeListeners.size(); i++) {
            ChangeListener cl = (ChangeListener) changeListeners.get(i);
            cl.stateChanged(new ChangeEvent(RepositorySelectorPanel.this));
          }
        }
      }
    });

    reloadRepositories();

  }

  /**
   * Registers the button with the shared ToolTipManager so its tooltip is shown, and records it in
   * buttons for setEnabled.
   */
  private LinkLabel addButton(String text, String toolTip, ActionListener listener, JPanel buttonRow) {

    LinkLabel button = new LinkLabel(text);
    button.addActionListener(listener);
    button.setToolTipText(toolTip);
    ToolTipManager.sharedInstance().registerComponent(button);
    buttonRow.add(button);

    buttons.add(button);

    return button;

  }

  public void addChangeListener(ChangeListener cl) {
    changeListeners.add(cl);
  }

  public void removeChangeListener(ChangeListener cl) {
    changeListeners.remove(cl);
  }

  /**
   * Rebuilds the combo from the recent list in its order, skipping null entries such as saved
   * strings that failed to parse.
   */
  public void reloadRepositories() {
    this.repositoryCombo.removeAllItems();
    for (int i = 0; i < this.context.getRecentRepositories().size(); i++) {
      RepositoryLocation loc = (RepositoryLocation) this.context.getRecentRepositories().get(i);
      if (loc != null) this.repositoryCombo.addItem(loc);
    }
  }

  public RepositoryLocation getSelectedRepository() {
    return (RepositoryLocation) this.repositoryCombo.getSelectedItem();
  }

  /**
   * Pushes first and reloads afterwards, so the combo always matches the updated recent list.
   */
  public void activateRepository(RepositoryLocation rl) {
    this.context.getRecentRepositories().push(rl);
    reloadRepositories();
  }

  /**
   * Returns true only when the exact instance passed is now selected; a location missing from the
   * combo, or an equal but distinct instance, gives false.
   */
  public boolean setSelectedRepository(RepositoryLocation rl) {
    repositoryCombo.setSelectedItem(rl);
    return repositoryCombo.getSelectedItem() == rl;
  }

  /**
   * Only the combo and link buttons are switched; super.setEnabled is not called, so the panel's
   * own enabled flag stays as it was.
   */
  @Override
  public void setEnabled(boolean enabled) {
    this.repositoryCombo.setEnabled(enabled);
    for (int i = 0; i < this.buttons.size(); i++) {
      ((LinkLabel) buttons.get(i)).setLinkEnabled(enabled);
    }
  }

  /**
   * Reopens the chooser, by recursion, until the user cancels (null) or picks a directory
   * RepositoryFactory accepts. Each retry passes a null initialDir, so the chooser keeps its
   * previous state.
   */
  public static File chooseLocalRepository(final RepositoryContext context, Component parent, JFileChooser chooser, File initialDir) {

    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle("Please select the repository root directory");
    if (initialDir != null) {
      try {
        chooser.setSelectedFile(initialDir);
      } catch (Exception e) {
        // ignore problems
      }
    }

    if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {

      File file = chooser.getSelectedFile();
      // Rejects paths whose absolute form begins with a backslash, e.g. a UNC path such as
      // \\host\share, and asks for a mapped drive instead.
      if (file != null && file.getAbsolutePath().startsWith("\\")) {

        JOptionPane.showMessageDialog(parent, "The selected path is not in a supported format!\nTo use a remote machine, map as a network drive and select path, e.g. z:\\path-to-repository.", "Local repository", JOptionPane.INFORMATION_MESSAGE);
        return chooseLocalRepository(context, parent, chooser, null);

      }

      if (RepositoryFactory.isRepository(file)) {
        return file;
      }

      // directory is not a valid repository
      JOptionPane.showMessageDialog(parent, "The selected directory is not a valid repository. Does it contain a repository XML file? If not, then create repository via the client.", "Local repository", JOptionPane.INFORMATION_MESSAGE);
      return chooseLocalRepository(context, parent, chooser, null);

    }

    return null;

  }

  /**
   * Prompts with initialURL, or else a brand-based example URL. Cancelling returns null, and a
   * malformed URL shows an error and re-asks with the typed text pre-filled. Only the URL syntax
   * is checked.
   */
  public static URL askWebRepositoryUrl(final RepositoryContext context, String initialURL) {

    String s = (String) JOptionPane.showInputDialog(context.getFrame(), "<html>Please enter the URL for the web repository, e.g. http://myserver/" + Branding.getBrand().getAppFilePrefix() + "-java/data<br><br>" + "If you are not sure of the exact URL but you can see the repository " + "report pages in<br>" + "your web browser, just select the <b>" + Branding.getBrand().getAppName() + " client</b> link from the menu on the left hand " + "<br>" + "side and follow the instructions on that page.<br><br>" + "<b>Note:</b><br>" + "Any LAN (filesystem) repository can be web-enabled by installing the " + Branding.getBrand().getAppName() + " web app. <br>See the help menu for details."
        + "<br><br>", "Web repository", JOptionPane.PLAIN_MESSAGE, null, null, (initialURL != null ? initialURL : "http://myserver/" + Branding.getBrand().getAppFilePrefix() + "-java/data"));

    if (s != null) {

      try {

        return new URL(s);

      } catch (MalformedURLException e) {

        JOptionPane.showMessageDialog(context.getFrame(), "Invalid URL", "Local repository", JOptionPane.OK_OPTION);

        return askWebRepositoryUrl(context, s);

      }

    }

    return null;

  }

  class AddRemoteAction implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // The prompt is deferred with invokeLater. A cancelled or null URL changes nothing.
      SwingUtilities.invokeLater(new BackgroundTask() {

        @Override
        protected void execute() {

          URL url = askWebRepositoryUrl(RepositorySelectorPanel.this.context, null);

          if (url != null) {

            activateRepository(new RepositoryLocation(url));

          }

        }

      });

    }
  }

  class AddLocalAction implements ActionListener {

    private final FileChooser fileChooser;

    AddLocalAction() {
      // One chooser per action instance, starting at the default repository file; later runs keep
      // whatever the chooser last showed.
      this.fileChooser = FileChooserRegistry.getInstance().createChooser();
      this.fileChooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      this.fileChooser.setSelectedFile(NewRepositoryPanel.defaultRepositoryFile());
    }

    public void actionPerformed(ActionEvent e) {
      SwingUtilities.invokeLater(new BackgroundTask() {

        @Override
        protected void execute() {

          JFileChooser chooser = AddLocalAction.this.fileChooser.getChooser();

          File file = chooseLocalRepository(context, RepositorySelectorPanel.this, chooser, null);

          if (file != null) {

            try {

              activateRepository(new RepositoryLocation(file.toURI().toURL()));

            } catch (MalformedURLException e) {

              // A MalformedURLException from the file's URI is rethrown unchecked.
              throw new RuntimeException(e);

            }

          }

        }
      });

    }
  }

  class CreateNewAction implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // The handler is called with a null action. Reloading afterwards lets the combo reflect any
      // change it made to the recent list.
      creationHandler.perform((Action) null);
      reloadRepositories();
    }
  }

}
