/*
 * Wizard page for choosing what goes to a repository depot: architecture diagrams, model actions
 * with an optional map, and a labelled, dated snapshot. The constructor builds the rows and shows
 * the architecture and action options only when the workspace has the matching perspectives.
 * onEnter fills the controls from the PublishData session and its depot. getError checks the
 * choices while the user edits. validate writes the choices into the PublishData and into the
 * selected restructure set. actionPerformed and the document listeners keep dependent controls
 * enabled and call refresh after every change.
 */
package com.miretra.seaview.browser.actions;

import com.miretra.brands.Branding;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.restructuring.history.RestructureSets;
import com.miretra.seaview.Depot;
import com.miretra.seaview.Project;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.pages.publish.PublishData;
import com.miretra.seaview.repository.RepositoryInfoPanel;
import com.miretra.util.xml.XmlException;
import com.miretra.widgets.app.ErrorDialog;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PublishPanel extends WizardPage implements ActionListener, DocumentListener {

  private final ProjectBrowser browser;
  private final RepositoryInfoPanel depotPanel;

  private final JCheckBox architectureBox;
  private final JCheckBox applyMapBox;
  private final JCheckBox snapshotBox;
  private final JCheckBox actionsBox;


  private final JRadioButton actionListButton;
  private final JRadioButton mapButton;
  private final JRadioButton refactoringsButton;
  private final JRadioButton noActionsButton;

  /**
   * Row labels for the snapshot label and date fields. The third, empty label pads the tip row and
   * takes the first label's size in createDateBox.
   */
  private final JLabel dp_LABELS[] = new JLabel[]{new JLabel("Label:  "), new JLabel("Date:  "), new JLabel()};

  private final JTextField dp_LABEL;
  private final JTextField dp_DATE;

  /**
   * Short, locale-dependent format, used both for the example date in the tip and for parsing the
   * date field.
   */
  private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

  /**
   * Fixed at construction from whether a codemap perspective exists. It gates the action rows, the
   * label suffixes and the description text.
   */
  private final boolean codeMapPresent;
  /**
   * Fixed at construction from whether an arch perspective exists. It gates the architecture row
   * and its description paragraph.
   */
  private final boolean archPresent;

  public PublishPanel(final ProjectBrowser browser, ActionListener depotAction) {

    this.browser = browser;
    this.codeMapPresent = browser.getWorkspace().getPerspective("codemap") != null;
    this.archPresent = browser.getWorkspace().getPerspective("arch") != null;

    ActionListener listener = null;

    // With a depot action, the depot panel's listener first cancels and hides this dialog and only
    // then runs that action in its place.
    if (depotAction != null) {
      final ActionListener finalDepotAction = depotAction;
      listener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dialog.setCancelled(true);
          dialog.setVisible(false);
          finalDepotAction.actionPerformed(e);

        }
      };
    }

    depotPanel = new RepositoryInfoPanel(listener);

    architectureBox = new JCheckBox("Publish architecture", true);
    // Labels start without restructure sets and are rebuilt in onEnter once the session is known.
    applyMapBox = new JCheckBox(getMapLabel(null), true);
    actionsBox = new JCheckBox(getActionsLabel(null), true);
    snapshotBox = new JCheckBox("Publish snapshot (mandatory for new projects)", true);

    // applyMapBox gets no listener. Its enabled state is recomputed whenever one of these three
    // boxes changes.
    architectureBox.addActionListener(this);
    actionsBox.addActionListener(this);
    snapshotBox.addActionListener(this);

    noActionsButton = new JRadioButton("No actions", true);
    noActionsButton.setToolTipText("No model actions will be published and existing published actions will be removed.");
    refactoringsButton = new JRadioButton("Refactorings", false);
    refactoringsButton.setToolTipText("List of implementation-level refactoring actions performed on model.");
    mapButton = new JRadioButton(browser.getWorkspace().getLanguage().getAddEntityStrings()[0] + " map", false);
    mapButton.setToolTipText("A map of classes to their logical-level container in the model.");
    actionListButton = new JRadioButton("Action list", false);
    actionListButton.setToolTipText("Complete sequential list of all actions performed to create the model.");

    // The group lets only one list mode be selected, with No actions chosen at the start.
    ButtonGroup group = new ButtonGroup();
    group.add(noActionsButton);
    group.add(refactoringsButton);
    group.add(mapButton);
    group.add(actionListButton);

    // this is handed over for both fields, so text edits reach the DocumentListener methods below.
    dp_LABEL = createTextField(20, this);
    dp_DATE = createTextField(20, this);

    JLabel explain = new JLabel("<html><b>Tip: </b>You can automate the publication of snapshots by plugging the publisher into your build process. See the Help for details");
    explain.setAlignmentX(LEFT_ALIGNMENT);

    Box dB = Box.createVerticalBox();
    dB.add(Box.createVerticalGlue());

    // Without an arch perspective the architecture box is neither shown nor selected, so getError
    // and validate never count it.
    if (archPresent) {
      addRow(dB, new Object[]{architectureBox, null}, 2);
      // The map box is indented under the architecture box and appears only when both perspectives
      // exist.
      if (codeMapPresent) addRow(dB, new Object[]{new Integer(30), applyMapBox, null}, 8);
    } else architectureBox.setSelected(false);

    // Without a codemap perspective, the actions box and the list mode buttons are likewise hidden
    // and the box is cleared.
    if (codeMapPresent) {
      addRow(dB, new Object[]{actionsBox, null}, 2);
      addRow(dB, new Object[]{new Integer(30), noActionsButton, refactoringsButton, mapButton, actionListButton, null}, 8);
    } else actionsBox.setSelected(false);

    addRow(dB, new Object[]{snapshotBox, null}, 3);

    addRow(dB, new Object[]{new Integer(30), createDateBox()}, 7);


    dB.add(Box.createVerticalGlue());
    addRow(dB, new Object[]{explain}, 10);

    setLayout(new BorderLayout());
    add(depotPanel, BorderLayout.NORTH);

    add(dB, BorderLayout.CENTER);

  }

  private Box createDateBox() {

    // The tip shows today's date in the same short format the parser accepts, as an example of
    // valid input.
    String tip = "(Leave blank to use current date, else enter in form like '" + dateFormat.format(new Date()) + "')";
    // From index 1 on, each label takes the first label's preferred size, so the fields and the
    // tip line up.
    for (int i = 1; i < dp_LABELS.length; i++) {
      dp_LABELS[i].setPreferredSize(dp_LABELS[0].getPreferredSize());
    }

    Box p = Box.createVerticalBox();

    addRow(p, new Object[]{dp_LABELS[0], dp_LABEL}, 0);
    addRow(p, new Object[]{dp_LABELS[1], dp_DATE}, 0);
    addRow(p, new Object[]{dp_LABELS[2], tip, null}, 0);

    return p;
  }

  @Override
  public String getTitle() {
    return "Publish architecture and/or snapshot?";
  }

  @Override
  public String getDescription() {

    StringBuffer explain = new StringBuffer();

    // Each paragraph appears only when its perspective exists. With neither perspective the
    // description is empty.
    if (archPresent)
      explain.append("If you publish architecture, any existing diagrams in the repository project will " +
              "be overwritten with those you have defined (in the Architecture perspective). Developers " +
              "with the " + Branding.getBrand().getAppName() + " IDE plugin will be able to see these diagrams and be warned of violations.<br>");


    if (codeMapPresent)
      explain.append("If you publish actions, any existing actions in the repository project will be " +
              "overwritten with those you have defined in the shared model. Developers with the " + Branding.getBrand().getAppName() + " IDE plugin will " +
              "be able to see these actions to be implemented.<br>");

    return explain.toString();

  }

  @Override
  public void loadData(Object d) {
  }

  @Override
  protected void onEnter(Object d) {

    // The project is fetched with true, the architecture and restructure sets with false. If any
    // call throws, an error dialog is shown and the controls keep their earlier state.
    PublishData data = (PublishData) d;


    Project p = null;
    LayeringSystem architecture = null;
    RestructureSets rs = null;

    try {
      p = data.getSession().getProject(true);
      architecture = data.getSession().getArchitecture(false);
      rs = data.getSession().getRestructureSets(false);
    } catch (XmlException ex) {
      (new ErrorDialog("Publish", browser.getApplication().getFrame()))
              .showException("Critical error initializing publish environment", ex);
      return;
    }

    // No depot of that name means a new project. The panel shows it as new, the label defaults to
    // 1.0.0, and the snapshot box is forced on and locked, as its mandatory wording says.
    Depot depot = p.getDepot(data.getDepotName());

    if (depot == null) {
      depotPanel.showNewProject(p, data.getDepotName());
      dp_LABEL.setText("1.0.0");
      snapshotBox.setSelected(true);
      snapshotBox.setEnabled(false);
    } else {
      depotPanel.setDepot(depot);
      // For an existing depot, the depot suggests the next label and the snapshot becomes
      // optional, starting unchecked.
      String snapshotLabel = depot.suggestLabel();
      dp_LABEL.setText(snapshotLabel);
      snapshotBox.setSelected(false);
      snapshotBox.setEnabled(true);
    }


    // The text carries the diagram count; for example, three models give 'Publish architecture (3
    // diagrams)'.
    if (archPresent && architecture != null) {

      architectureBox.setText("Publish architecture (" + architecture.getModelCount() + " diagrams)");
      architectureBox.setEnabled(true);
    } else {
      architectureBox.setText("Publish architecture (not available)");
      architectureBox.setEnabled(false);
      architectureBox.setSelected(false);
    }

    applyMapBox.setText(getMapLabel(rs));
    actionsBox.setText(getActionsLabel(rs));


    if (codeMapPresent && rs != null) {

      if (rs.hasSelectedSet()) {

        applyMapBox.setSelected(rs.getSelectedSet().isApplyMap());

        // The selected set's list mode picks the button: 1 map, 0 action list, 2 refactorings, 3
        // no actions. Any other value leaves the current choice. validate writes the same codes
        // back.
        if (rs.getSelectedSet().getListMode() == 1) {
          mapButton.setSelected(true);
        } else if (rs.getSelectedSet().getListMode() == 0) {
          actionListButton.setSelected(true);
        } else if (rs.getSelectedSet().getListMode() == 2) {
          refactoringsButton.setSelected(true);
        } else if (rs.getSelectedSet().getListMode() == 3) {
          noActionsButton.setSelected(true);
        }

      } else {
        // With no shared set, the label carries the long note, and its text is placed at the top
        // of the box.
        actionsBox.setVerticalTextPosition(SwingConstants.TOP);
      }

      // An unlicensed application cannot publish actions, so the box is disabled and cleared, in
      // line with the 'activate to publish actions' label.
      if (!browser.getApplication().isLicensed()) {
        actionsBox.setEnabled(false);
        actionsBox.setSelected(false);
      } else {
        actionsBox.setEnabled(true);
      }

    } else {
      actionsBox.setEnabled(false);
    }

    // Passing null brings the dependent controls' enabled states in line with the values just
    // loaded, then refreshes the page.
    actionPerformed(null);
  }

  private String getActionsLabel(RestructureSets rs) {
    return buildLabel("Publish model actions", rs);
  }

  private String getMapLabel(RestructureSets rs) {
    return buildLabel("Apply model " + browser.getWorkspace().getLanguage().getAddEntityStrings()[0] + " map", rs);
  }

  /**
   * The suffix is chosen in this order. Without codemap or sets it reads 'none shared'.
   * Unlicensed, it shows the activate note. With a selected set it names that set's label.
   * Otherwise it notes that nothing is shared. For example, a selected set labelled Main gives
   * 'Publish model actions (Main is shared)'.
   */
  private String buildLabel(String base, RestructureSets rs) {
    if (codeMapPresent && rs != null) {
      if (!browser.getApplication().isLicensed())
        return base + " (activate to publish actions)";
      else if (rs.hasSelectedSet())
        return base + " (" + rs.getSelectedSet().getLabel() + " is shared)";
      else return base + " (Note that none of your lists are flagged as shared)";
    } else
      return base + " (none shared)";
  }

  @Override
  public String getError() {

    // A snapshot needs label text and a date that is blank or parses. Without a snapshot,
    // architecture or actions must be checked. A null result means the page has no error.
    if (snapshotBox.isSelected()) {

      if (getTrimmedText(dp_LABEL) == null) return "Please enter a valid snapshot label";
      try {
        // The parsed value is discarded; only whether it parses matters here.
        parseDate();
      }
      catch (ParseException ex) {
        return "Please enter a valid date (or leave blank)";
      }

    } else {

      if (!architectureBox.isSelected() && !actionsBox.isSelected())
        return "You can't publish nothing";
    }

    return null;
  }

  @Override
  public boolean validate(Object data) {

    ErrorDialog error = new ErrorDialog("Publish", browser.getApplication().getFrame());

    try {
      PublishData wd = (PublishData) data;

      try {
        wd.getSession().getProject(true);
      } catch (XmlException ex) {
        error.showMessage("Repository not set");
      }


      Project p = null;
      RestructureSets rs = null;

      try {
        p = wd.getSession().getProject(true);
        rs = wd.getSession().getRestructureSets(false);
      } catch (XmlException ex) {
        (new ErrorDialog("Publish", browser.getApplication().getFrame()))
                .showException("Critical error initializing publish environment", ex);
        return false;
      }


      wd.setPublishSnapshot(snapshotBox.isSelected());
      wd.setPublishArchitecture(architectureBox.isSelected());

      // The options come from the current model's settings. Any exception, including one from a
      // missing model, leaves the PublishData options as they were.
      try {
        wd.setPublishOptions(browser.getModel().getSettings().getPublishOptions());
      } catch (Exception ex) {
      }


      // Actions count only when the box is both enabled and checked, so a disabled box publishes
      // none even if it is still ticked.
      wd.setPublishActions(actionsBox.isEnabled() && actionsBox.isSelected());

      // The choices go back into the shared selected set, where onEnter reads them next time. The
      // button mapping is the inverse of onEnter's, with refactorings as the fallback.
      if (actionsBox.isEnabled() && actionsBox.isSelected() && rs != null && rs.hasSelectedSet()) {
        rs.getSelectedSet().setApplyMap(applyMapBox.isSelected());
        if (noActionsButton.isSelected())
          rs.getSelectedSet().setListMode(3);
        else if (mapButton.isSelected())
          rs.getSelectedSet().setListMode(1);
        else if (actionListButton.isSelected())
          rs.getSelectedSet().setListMode(0);
        else
          rs.getSelectedSet().setListMode(2);
      }


      // Without a snapshot there is no label or date to check.
      if (!snapshotBox.isSelected()) return true;

      wd.setLabel(getTrimmedText(dp_LABEL));

      // A date that fails to parse throws ParseException, which is handled at the bottom as an
      // invalid date.
      wd.setDate(getDateOrNow());

      Depot depot = p.getDepot(wd.getDepotName());
      // A new depot has no snapshots to clash with.
      if (depot == null) return true;

      // A duplicate label is rejected and focus returns to the label field.
      if (depot.findSnapshotByLabel(wd.getLabel()) != null) {
        error.showMessage("A snapshot with that label already exists!");
        dp_LABEL.requestFocus();
        return false;
      }

      // move the date on by a minute until no snapshot has it
      while ((depot.findSnapshotByDate(wd.getDate())) != null) {
        // For example, with snapshots at 10:00 and 10:01, a date of 10:00 ends at 10:02. A blank
        // date starts on a whole minute because getDateOrNow zeroes the seconds.
        wd.setDate(new Date(wd.getDate().getTime() + 60000L));
      }

      return true;

    } catch (ParseException ex) {
      error.showMessage("Invalid date!");
      dp_DATE.requestFocus();
      return false;
    }
  }


  private Date parseDate() throws ParseException {

    String sDate = getTrimmedText(dp_DATE);
    // Blank text gives null rather than an error, and getDateOrNow turns that into the current
    // time.
    return sDate == null ? null : dateFormat.parse(sDate);

  }

  private Date getDateOrNow() throws ParseException {

    Date createDate = parseDate();

    if (createDate == null) {

      // Seconds and milliseconds are zeroed, so the default date falls on a whole minute.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(System.currentTimeMillis());
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      createDate = new Date(cal.getTimeInMillis());
    }

    return createDate;
  }


  public void actionPerformed(ActionEvent e) {

    // The date labels and fields are enabled only while the snapshot box is checked.
    for (int i = 0; i < dp_LABELS.length; i++) {
      dp_LABELS[i].setEnabled(snapshotBox.isSelected());
    }
    dp_LABEL.setEnabled(snapshotBox.isSelected());
    dp_DATE.setEnabled(snapshotBox.isSelected());


    // These restructure sets come from the browser's codemap holder, not from the PublishData
    // session that onEnter and validate use.
    RestructureSets r = browser.getCodemapHolder().getRestructureSets();

    // The map box also needs the architecture box checked. The list mode buttons need only the
    // actions box and a selected set.
    applyMapBox.setEnabled(architectureBox.isSelected() && actionsBox.isSelected() && r.hasSelectedSet());
    noActionsButton.setEnabled(actionsBox.isSelected() && r.hasSelectedSet());
    actionListButton.setEnabled(actionsBox.isSelected() && r.hasSelectedSet());
    mapButton.setEnabled(actionsBox.isSelected() && r.hasSelectedSet());
    refactoringsButton.setEnabled(actionsBox.isSelected() && r.hasSelectedSet());

    refresh();

  }

  /**
   * Each text change runs refresh, so getError reflects the current label and date.
   */
  public void changedUpdate(DocumentEvent e) {
    refresh();
  }

  public void insertUpdate(DocumentEvent e) {
    refresh();
  }

  public void removeUpdate(DocumentEvent e) {
    refresh();
  }
}
