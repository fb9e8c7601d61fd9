package com.miretra.util;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Opens a web or mail link with the desktop's programs.
 */
public class BrowserLauncher {

  /**
   * Opens the URL; a failure is shown in a message dialog over the parent.
   */
  public static void openUrl(Component parent, String url) {
    try {
      URI uri = new URI(url);
      Desktop desktop = Desktop.getDesktop();
      if ("mailto".equals(uri.getScheme()))
        desktop.mail(uri);
      else
        desktop.browse(uri);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(parent, "Cannot open " + url + ": " + ex.getMessage());
    }
  }
}
