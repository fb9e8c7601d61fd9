package com.miretra.seaview.repository;

import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.widgets.actions.LinkLabel;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the repository and project currently in use, with an optional link for changing them.
 */
public class RepositoryInfoPanel extends JPanel {

  private final JLabel repositoryLabel;

  private final JLabel projectLabel;

  /**
   * Constructs an information panel showing a repository and a project.
   * If <code>action</code> is specified then a link labelled
   * <em>change</em> is constructed and the action added.
   */

  public RepositoryInfoPanel(ActionListener action) {

    LinkLabel linkLabel;

    if (action != null) {

      linkLabel = new LinkLabel("(change)");
      linkLabel.addActionListener(action);

    } else {

      linkLabel = null;

    }

    JLabel repositoryPrompt = createLabel("Repository: ");
    JLabel projectPrompt = createLabel("Project: ");
    // The project prompt takes the preferred size of the repository prompt, so both value labels
    // start at the same horizontal position.
    projectPrompt.setPreferredSize(repositoryPrompt.getPreferredSize());

    this.repositoryLabel = new JLabel();
    this.projectLabel = new JLabel();

    // form pane

    Box pane = Box.createVerticalBox();

    WizardPage.addRow(pane, new Object[] { repositoryPrompt, repositoryLabel, null }, 3);
    // linkLabel is null when no action was supplied, so this row then has no change link.
    WizardPage.addRow(pane, new Object[] { projectPrompt, projectLabel, new Integer(10), linkLabel }, 5);

    setLayout(new java.awt.BorderLayout());
    add(pane, BorderLayout.CENTER);

  }

  private JLabel createLabel(String text) {
    JLabel l = new JLabel(text);
    l.setFont(l.getFont().deriveFont(Font.BOLD));
    return l;
  }

  /**
   * Updates the panel to reflect the depot being passed in
   */

  public void setDepot(Depot depot) {

    // depot and its repository must be non-null, or this throws NullPointerException.
    this.repositoryLabel.setText(depot.getProject().getLocation().toString());
    this.projectLabel.setText(depot.getName());

  }

  /**
   * Updates the panel to reflect the new project just created
   */

  public void showNewProject(Project repository, String name) {

    this.repositoryLabel.setText(repository.getLocation().toString());
    // A project named "core" is shown as "core (new)".
    this.projectLabel.setText(name + " (new)");

  }

}
