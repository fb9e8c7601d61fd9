package com.miretra.seaview.browser.windowlets.analysis;

import com.miretra.foundation.model.MetricSet;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.windowlets.AnalysisWindowlet;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobCancelledException;
import com.miretra.util.job.JobEvent;
import com.miretra.widgets.SwingUtils;

/**
 * A job that updates the analysis from the current component configuration.
 * 
 */
public class ApplyXsConfigJob extends Job {

  private final AnalysisWindowlet windowlet;

  final ModelComponent model;

  final MetricSet config;

  private final BrowserEvent view;

  /**
   * Create a new job for updating the analysis using the specified component
   * configuration.
   * 
   * @param model the model whose metrics are to be updated
   * @param config the component used to specify the metrics
   * @param view record of view state prior to update (may be
   *          <code>null</code>).
   */
  public ApplyXsConfigJob(AnalysisWindowlet windowlet, ModelComponent model, final MetricSet config,
      BrowserEvent view) {
    super("Applying XS Configuration", false, false);

    this.windowlet = windowlet;
    this.model = model;
    this.config = config;
    this.view = view;
  }

  @Override
  protected Object execute() {
    // Cleanup runs only when a prior view is given and its source is a Model. With a null view,
    // metrics are calculated on the configuration as it stands.
    if (view != null && view.getSource() instanceof ModelComponent) {
      // clean up the configuration first
      JobEvent je = new JobEvent(this, "Cleaning up");
      fireStarted(je);
      model.refresh();
      fireFinished(je);
    }
    // and calculate metrics for new configuration
    JobEvent je = new JobEvent(this, "Calculating metrics");
    fireStarted(je);
    if (model == null)
      throw new IllegalStateException();
    // config must not be null here, since its target is read directly.
    model.setMetricSet(config);
    fireFinished(je);

    // With a prior view, its selection and details are restored. Otherwise the selection comes
    // from the configuration and details are null.
    final BrowserEvent event = view != null ? new BrowserEvent(this, view.getTarget(), view.getHostElement(),
        null) : new BrowserEvent(this, model.focusNode, null, null);

    // The event is fired on the Swing event thread, so listeners can touch components whatever
    // thread runs the job.
    SwingUtils.invokeLater(new Runnable() {
      public void run() {
        windowlet.fireEvent(event);
      }
    });

    return null;
  }

  /**
   * Runs the job through the workspace's job manager, off the event thread. A cancellation is only logged; any other
   * exception is reported to the user.
   */
  public void apply() {
    try {
      windowlet.getBrowser().getWorkspace().getJobManager().run(this);
    } catch (JobCancelledException e) {
      HeadwayLogger.info("Info-job was cancelled!");
    } catch (Exception e) {
      windowlet.getBrowser().getApplication().getMessenger()
          .showError("An unexpected error was encountered "
              + "during the metrics calculation process.", e);
    }
  }

}
