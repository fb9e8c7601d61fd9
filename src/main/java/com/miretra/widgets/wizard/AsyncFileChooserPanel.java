/*
 * Wizard page that first shows a placeholder message and builds its file chooser only after the
 * page is attached. The chooser is built 100 ms later: a background timer fires once and hands the
 * work to SwingUtils.invokeLater. createChooser gets a chooser from FileChooserRegistry, gives it
 * to the owner and adds it to the message panel. Until that happens fileChooser is null, so
 * getSelectedFile returns null and getError reports that no file is chosen. Chooser property
 * changes refresh the page, and an approve from the chooser presses the dialog's default button.
 */
package com.miretra.widgets.wizard;

import com.miretra.widgets.SwingUtils;
import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.app.FileChooserRegistry;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFileChooser;

public abstract class AsyncFileChooserPanel extends WizardPage {

  protected final FileChooser owner;
  private final com.miretra.widgets.panels.MessagePanel listPanel;
  protected JFileChooser fileChooser;
  /**
   * Non-null only while a creation is scheduled or running; together with a null fileChooser it
   * stops onAttach from scheduling a second creation.
   */
  private Timer initTimer;

  public AsyncFileChooserPanel(FileChooser cfc){
    this.owner = cfc;
    setLayout(new BorderLayout());
    setBorder(null);
    listPanel = new com.miretra.widgets.panels.MessagePanel(false);
    listPanel.setText("Initializing file list...");
    add(listPanel, BorderLayout.CENTER);
  }

  public void onAttach() {
    // Creation is put off by 100 ms and then run as a Task through SwingUtils.runTask.
    // Until it finishes, fileChooser is null.
    if(fileChooser==null && initTimer==null){
      // A daemon timer, so a pending creation does not keep the JVM alive; the task cancels it on
      // its single run.
      final Timer timer = new Timer(true);
      initTimer = timer;
      final TimerTask timerTask = new TimerTask(){
        public void run(){
          timer.cancel();
          SwingUtils.invokeLater(new com.miretra.util.thread.Task(){
            protected void perform() throws Exception {
              try {
                createChooser();
              } finally {
                // Cleared in finally so that a creation that throws and leaves fileChooser null
                // can be retried by a later onAttach.
                initTimer = null;
              }
            }
          });
        }
      };
      timer.schedule(timerTask, 100L );
    }

  }

  private void createChooser() {
    this.fileChooser = FileChooserRegistry.getInstance().create();
    owner.setChooser(fileChooser);
    fileChooser.setControlButtonsAreShown(false);
    fileChooser.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        refresh();
      }
    });
    fileChooser.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The chooser's own buttons are hidden, so an approve from inside the chooser is routed to
        // the dialog's default button instead.
        if ("ApproveSelection".equals(e.getActionCommand())) {
          dialog.pressDefaultButton();
        }
      }
    });
    listPanel.add(fileChooser, new Integer(1));
    listPanel.refresh();
  }

  public boolean validate(Object data) {
    return false;
  }

  public void loadData(Object data){

  }

  public String getDescription() {
    return null;
  }

  public String getTitle() {
    return null;
  }

  public File getSelectedFile() {
    return fileChooser==null ? null : fileChooser.getSelectedFile();
  }

  public void setSelectedFile(File f) {
    if(fileChooser!=null){
      // A non-null file that does not exist is not selected, and the chooser is handed to the
      // owner again instead. A null or existing file goes to the chooser. Before the chooser
      // exists, nothing happens.
      if(f!=null && !f.exists()) {
        owner.setChooser(fileChooser);
      } else {
        fileChooser.setSelectedFile(f);
      }
    }
  }

  public String getError() {
    if (getSelectedFile()==null) {
      return "Please select a valid file";
    }
    return null;
  }



}
