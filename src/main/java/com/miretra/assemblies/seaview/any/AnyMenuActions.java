/*
 * Registers two menu actions that both work through one shared language pack: one opens the
 * install dialog straight away, the other first asks the pack whether newer flavors exist. The
 * update check runs inside perform. An IOException from it schedules a proxy-credentials dialog on
 * the Swing event thread, stores the entered values in the JVM-wide http.proxy* system properties
 * and reruns the check. Any other exception, including the "nothing to update" message, is shown
 * in an information dialog.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.brands.Branding;
import com.miretra.seaview.browser.ActionGroup;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.BaseAction;

import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class AnyMenuActions extends ActionGroup
{
  /**
   * The constructor registers the actions under these same literal strings, so a change here must
   * be repeated there.
   */
  public static final String INSTALL_ACTION_ID = "any-install";
  public static final String CHECK_ACTION_ID = "any-check";
  /**
   * Read by both inner action classes through the enclosing instance.
   */
  private final AnyLanguagePack languagePack;

  AnyMenuActions(ActionFactory factory, AnyLanguagePack languagePack)
  {
    // This inherited field is assigned before any action is added.
    this.actionFactory = factory;
    this.languagePack = languagePack;

    addAction("any-install", "Install...", null, new InstallAction());

    addAction("any-check", "Check for updates...", null, new CheckForUpdatesAction());
  }

  public class CheckForUpdatesAction extends BaseAction
  {
    public CheckForUpdatesAction()
    {
    }

    @Override
    public void perform(Action a)
    {
      try
      {
        // A non-null result is a user-facing reason why there is nothing to install. Throwing it
        // as a RuntimeException routes it to the information dialog in the generic catch below.
        String noUpdates = AnyMenuActions.this.languagePack.checkForUpdates();
        if (noUpdates != null) {
          throw new RuntimeException(noUpdates);
        }

        // Reached only when the check returned null.
        AnyMenuActions.this.languagePack.showInstallDialog(true);
      } catch (IOException ioe) {
        // ask for proxy settings and try again
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(0, 2));

            panel.add(new JLabel("Host:"));
            JTextField hostFld = new JTextField(10);
            panel.add(hostFld);
            panel.add(new JLabel("Port:"));
            JTextField portFld = new JTextField();
            panel.add(portFld);
            panel.add(new JLabel("Username:"));
            JTextField usernameFld = new JTextField();
            panel.add(usernameFld);

            panel.add(new JLabel("Password:"));
            JPasswordField pwdFld = new JPasswordField();
            panel.add(pwdFld);

            // The dialog is modal with no parent frame; closing it or pressing Cancel drops the
            // retry.
            int select = JOptionPane.showConfirmDialog(null, panel, "Proxy Authentication Required", JOptionPane.OK_CANCEL_OPTION);

            if (select == JOptionPane.OK_OPTION) {
              // These properties are process-wide and stay set after this call.
              // FlavorSite.openRepository reads http.proxyUser and http.proxyPassword from them.
              // An empty field is stored as an empty string, not removed.
              System.setProperty("http.proxyHost", hostFld.getText());
              System.setProperty("http.proxyPort", portFld.getText());
              System.setProperty("http.proxyUser", usernameFld.getText());
              System.setProperty("http.proxyPassword", new String(pwdFld.getPassword()));

              // Reruns the whole check, now on the event thread. Another IOException queues this
              // dialog again, so the prompt repeats until the check gets past the IOException or
              // the user cancels.
              AnyMenuActions.CheckForUpdatesAction.this.perform((Action) null);
            }
          }
        });
      }
      catch (Exception e)
      {
        // Shows the message of any non-IO failure, including the "no updates" text thrown above.
        JOptionPane.showMessageDialog(null, e.getMessage(), Branding.getBrand().getAppName(), JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  public class InstallAction extends BaseAction
  {
    public InstallAction()
    {
    }

    @Override
    public void perform(Action a)
    {
      // Opens the dialog without the update check, passing false where the update path passes
      // true.
      AnyMenuActions.this.languagePack.showInstallDialog(false);
    }
  }
}
