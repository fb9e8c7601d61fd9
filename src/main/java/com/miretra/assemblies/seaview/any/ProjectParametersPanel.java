/*
 * Wizard page that edits the parameters of a flavor's runner in a property table and writes them
 * into an AnyProject. loadData fills each value from the project's settings and then, when persist
 * is on, from user settings keyed "last-<flavor name>.<param key>"; validate commits any open
 * edit, refuses while getError reports a problem, and writes the values back to both places.
 * getError also enables or disables the copy-command link, and the copy action validates first so
 * the command line is built from freshly stored project parameters. Each property change triggers
 * refresh.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.Runner;
import com.miretra.flavor.RunnerContext;
import com.miretra.flavor.RunnerParam;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;
import com.miretra.widgets.app.ErrorDialog;
import com.miretra.widgets.actions.LinkLabel;
import com.miretra.widgets.property.BooleanProperty;
import com.miretra.widgets.property.Property;
import com.miretra.widgets.property.PropertyListener;
import com.miretra.widgets.property.PropertyTable;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class lets the user configure the command line and input params for specific runner.
 *
 */
public class ProjectParametersPanel extends WizardPage implements ListSelectionListener, PropertyListener {

  final Runner profile;

  private final PropertyTable parameterTable;
  private final ParameterTableModel parameterModel;

  private final CopyCommandAction copyAction;
  private final ClearValuesAction clearAction;
  private final boolean persist;

  private final JLabel helpLabel = new JLabel("Mouseover the parameter to see the help", JLabel.LEFT);

  public ProjectParametersPanel(Runner profile, boolean persist) {

    this.profile = profile;
    this.persist = persist;

    // The model holds one property per runner parameter; getProperty and getParameterAt share the
    // index j in the loops below.
    parameterModel = new ParameterTableModel(profile, persist);
    parameterTable = new PropertyTable();
    parameterTable.setEditable(true);
    parameterTable.setModel(parameterModel);
    parameterTable.setEditable(true);

    JScrollPane jsPane = new JScrollPane(parameterTable);
    jsPane.getViewport().setBackground(Color.WHITE);

    copyAction = new CopyCommandAction();
    LinkLabel commandLabel = new LinkLabel(copyAction);
    commandLabel.setToolTipText("Copies the composed command line to the clipboard");
    ToolTipManager.sharedInstance().registerComponent(commandLabel);

    clearAction = new ClearValuesAction();
    LinkLabel clearLabel = new LinkLabel(clearAction);
    clearLabel.setToolTipText("Resets parameter value fields");
    ToolTipManager.sharedInstance().registerComponent(clearLabel);

    JPanel cpanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    cpanel.add(clearLabel);
    cpanel.add(commandLabel);

    Box box = Box.createVerticalBox();
    addRow(box, new Object[] { jsPane }, 10);
    addRow(box, new Object[] { cpanel }, 10);

    // The tooltip of the cell under the mouse is mirrored into the help label under the table,
    // with fallback text when the cell has none.
    parameterTable.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent arg0) {
        PropertyTable pTab = (PropertyTable) arg0.getSource();
        helpLabel.setText(pTab.getToolTipText(arg0));
        if (pTab.getToolTipText(arg0) == null)
          helpLabel.setText("No help associated.");
      }
    });
    parameterTable.addMouseListener(new MouseAdapter() {
    
      @Override
      public void mouseEntered(MouseEvent arg0) {
        PropertyTable pTab = (PropertyTable) arg0.getSource();
        helpLabel.setText(pTab.getToolTipText(arg0));
      }
    
      @Override
      public void mouseExited(MouseEvent e) {
        helpLabel.setText("Mouseover the parameter to see the help");
      }
    });

    setLayout(new BorderLayout());

    this.add(box, BorderLayout.CENTER);
    this.add(helpLabel, BorderLayout.PAGE_END);

    // Add listeners
    parameterTable.getSelectionModel().addListSelectionListener(this);
    // Property edits reach onPropertyChanged, which refreshes the page.
    parameterModel.addChangeListener(this);

    refresh();

  }


  @Override
  public String getTitle() {
    return "Project Parameters";
  }

  @Override
  public String getDescription() {
    return "Specify the parameters required to load your <b>" + profile.getFlavor().getName() + "</b> project below." +
           
           "<br><br>Simply (double) click the appropriate parameter value to set it. To get more information " +
           "about the meaning of a particular parameter, mouse over the relevant cell to get a tooltip.";

  }



  @Override
  public void loadData(Object data) {
    AnyProject project = (AnyProject) data;
    // User settings come from the wizard result and may be null, in which case only project
    // settings are loaded.
    Options settings = getResult();

    for (int j = 0; j < parameterModel.getPropertyCount(); j++) {
      Property p = parameterModel.getProperty(j);
      RunnerParam param = parameterModel.getParameterAt(j);

      // First, attempt to load any values from the project settings
      String nonPersistentValue = project.getSetting(param.getParamKey());
      if (nonPersistentValue != null) {
        if (p instanceof BooleanProperty) {
          // new Boolean(String) is true only for "true" in any letter case; any other stored text
          // loads as false.
          p.setValue(new Boolean(nonPersistentValue));
        } else {
          p.setValue((Object) nonPersistentValue);
        }
      }
      // Next, attempt to load any saved values from the user settings
      if (persist && (settings != null)) {
        if (p instanceof BooleanProperty) {
          // For a boolean parameter the persisted value always overrides, defaulting to false when
          // the key is absent; for flavor F and key dir the key looked up is "last-F.dir".
          p.setValue(new Boolean(settings.getBoolean("last-" + profile.getFlavor().getName() + "." + param.getParamKey(), false)));
        } else {
          String persistentValue = settings.get("last-" + profile.getFlavor().getName() + "." + param.getParamKey());
          if (persistentValue != null) {
            p.setValue((Object) persistentValue);
          }
        }
      }

    }

  }

  @Override
  public String getError() {
    for (int j = 0; j < parameterModel.getPropertyCount(); j++) {
      Property p = parameterModel.getProperty(j);
      RunnerParam param = parameterModel.getParameterAt(j);

      // The first failing parameter decides the message, and a required empty value reports as
      // missing rather than invalid.
      if (param.isRequired() && p.getValue() == null) {
        copyAction.setEnabled(false);
        return "Please specify a value for '" + param.getParamName() + "'";
      } else if (!p.isValid()) {
        copyAction.setEnabled(false);
        return "Invalid value entered for '" + param.getParamName() + "'";
      }

    }
    // The copy link stays enabled only while every parameter passes.
    copyAction.setEnabled(true);
    return null;
  }



  @Override
  public boolean validate(Object data) {

    // If a cell is in editing state, stop the edit and store the value being edited.
    if (parameterTable.isEditing()) {
      // Commits the value still in the editor so getError and the loop below see it.
      parameterTable.getCellEditor().stopCellEditing();
    }

    if (getError() != null) {
      return false;
    }

    AnyProject project = (AnyProject) data;
    Options settings = getResult();

    for (int j = 0; j < parameterModel.getPropertyCount(); j++) {
      Property p = parameterModel.getProperty(j);
      RunnerParam param = parameterModel.getParameterAt(j);

      // kind 2 is a boolean parameter
      if (param.getKind() == 2) {
        // Boolean parameters are stored as booleans in project and user settings, so the raw value
        // must be a Boolean here.
        project.setBooleanSetting(param.getParamKey(), ((Boolean) p.getRawValue()).booleanValue());
      } else {
        // Other kinds are stored as their text form.
        project.setSetting(param.getParamKey(), p.asText());
      }

      if (persist && (settings != null)) {
        if (param.getKind() == 2) {
          settings.putBoolean("last-" + profile.getFlavor().getName() + "." + param.getParamKey(), ((Boolean) p.getRawValue()));
        } else {
          settings.put("last-" + profile.getFlavor().getName() + "." + param.getParamKey(), p.asText());
        }

      }
    }

    return true;
  }




  public void valueChanged(ListSelectionEvent e) {
  }

  public void onPropertyChanged(Property property, Object oldValue) {

    HeadwayLogger.info("Property " + property.getName() + " changed from " + oldValue + " to " + property.getValue());
    refresh();
  }

  private class CopyCommandAction extends AbstractAction implements ClipboardOwner {

    CopyCommandAction() {
      super("Copy command line");
    }

    public void actionPerformed(ActionEvent arg0) {

      try {
        AnyProject project = (AnyProject) dialog.getData();
        // validate stores the table values in the project first, so getParameters below includes
        // them; a failing page copies nothing.
        if (!validate(project)) {
          return;
        }

        // The command line is composed from the flavor, the project's settings and its directory,
        // the same inputs AnyProject.createExecutable gives its runner context.
        RunnerContext rContext = new RunnerContext(profile.getFlavor(), project.getParameters(), project.getProjectDir());
        String commandLine = profile.getCommandLine(rContext);
        final Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        final Transferable contents = new StringSelection(commandLine);
        // The action becomes the clipboard owner; losing ownership needs no handling.
        cb.setContents(contents, this);

      } catch (Exception e) {
        ErrorDialog ed = new ErrorDialog("Copy command line", ProjectParametersPanel.this);
        ed.showError("Whoops, something went wrong", e);
      }

    }

    public void lostOwnership(Clipboard cb, Transferable contents) {
    }

  }

  private class ClearValuesAction extends AbstractAction {

    ClearValuesAction() {
      super("Clear values");
    }

    public void actionPerformed(ActionEvent e) {
      for (int j = 0; j < parameterModel.getPropertyCount(); j++) {
        Property p = parameterModel.getProperty(j);
        // Values become null, so required parameters fail getError until set again.
        p.setValue((Object) null);
      }
      parameterModel.fireTableDataChanged();
      // Called for its side effect of updating the copy link's enabled state after clearing.
      getError();
    }

  }


}
