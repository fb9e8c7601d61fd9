/*
 * Wizard page that edits a list of source directories in a classpath-style list panel. loadData
 * copies the paths from a PathHolder into the list, and validate writes the list back and always
 * succeeds. Every list change refreshes the page. While the list runs a background task, the
 * dialog's helper is marked busy.
 */
package com.miretra.widgets.wizard;

import com.miretra.util.thread.Task;
import com.miretra.widgets.filelist.ClasspathPanel;

import java.awt.BorderLayout;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SourcePathPanel extends WizardPage implements ListDataListener {

  protected final ClasspathPanel directoryList;

  public SourcePathPanel() {
    this.directoryList = new SourceDirectoryList();

    directoryList.addListDataListener(this);
    setLayout(new BorderLayout());
    add(directoryList, BorderLayout.CENTER);
  }

  public String getTitle() {
    return "Source files";
  }

  public String getDescription() {
    return "Optionally specify one or more directories containing the source files for your project (only required for source viewing).";
  }

  public String getPreferenceKey(){
    return "project-sourcepathlist";
  }

  /**
   * The data must be a PathHolder, else the cast throws ClassCastException.
   */
  public void loadData(Object pageHolder) {
    PathHolder data = (PathHolder) pageHolder;
    directoryList.setItems(data.getPaths());
  }

  public String getError() {
    return null;
  }

  public boolean validate(Object pageHolder) {
    ((PathHolder) pageHolder).setPaths(directoryList.getItems());
    return true;
  }

  public void contentsChanged(ListDataEvent e) {
    refresh();
  }

  public void intervalAdded(ListDataEvent e) {
    refresh();
  }

  public void intervalRemoved(ListDataEvent e) {
    refresh();
  }


  /**
   * Busy is set before the superclass handles a task start, and cleared after it handles a
   * failure, cancel or completion. dialog must already be set when a task starts; only a null
   * helper is tolerated.
   */
  private class SourceDirectoryList extends ClasspathPanel {
    SourceDirectoryList() {
      super(false, SourcePathPanel.this.getPreferenceKey());
    }

    public void threadStarted(Task thread) {
      setBusy(true);
      super.threadStarted(thread);
    }

    public void threadFailed(Task thread, Throwable throwable) {
      super.threadFailed(thread, throwable);
      setBusy(false);
    }

    public void threadCancelled(Task thread) {
      super.threadCancelled(thread);
      setBusy(false);
    }

    public void threadCompleted(Task thread) {
      super.threadCompleted(thread);
      setBusy(false);
    }

    private void setBusy(boolean busy){
      if(SourcePathPanel.this.dialog.getHelper()!=null){
      SourcePathPanel.this.dialog.getHelper().setBusy(busy);
      }
    }
  }
}
