package com.miretra.seaview.browser.common.tagging;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.ModelDecoration;
import com.miretra.util.tasks.BackgroundTask;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobEvent;

import javax.swing.SwingUtilities;

/**
 * Background task to apply a set of tags.
 */
public class TagTask extends BackgroundTask {
	
	/**
	 * The active browser. 
	 */
	private final ProjectBrowser browser;
	
	/**
	 * Tagger that will be applied.
	 */
	private final AbstractTagger tagger;
	

	/**
	 * Constructor.
	 * 
	 * @param browser The active browser.
	 * @param tagger Tagger that will be applied.
	 */
	public TagTask(ProjectBrowser browser,AbstractTagger tagger) {
		this.browser = browser;
		this.tagger = tagger;
	}
	
	/* (non-Javadoc)
	 * @see com.miretra.util.tasks.BackgroundTask#execute()
	 */
	@Override
	protected void execute() throws Exception {
		
		// The tagging runs as a Job through the workspace's job manager.
		Job job = new Job("Tagging", false, false) {
			@Override
			protected Object execute() throws Exception {
				
            JobEvent je=new JobEvent(this,"Tagging");
            fireStarted(je);

            try {
            	TagTask.this.tagger.apply();
            	
            	TagTask.this.browser.getCollabHolder().refreshCollaboration(this);
            	
            	TagTask.this.browser.getCodemapBrowser().refreshCodemap(null);
            	
            	// Listeners hear of a decoration only if something changed. The notification is
            	// posted to the Swing event thread.
            	if (TagTask.this.tagger.hasChanges()) {
            		
            		SwingUtilities.invokeLater(new BackgroundTask() {
            			@Override
            			protected void execute() {
                	   
            				TagTask.this.browser.fireProjectDecorated(new ModelDecoration(tagger.nodesChanged ? "tags" : "edge tags"));
            			}
            		});

            	} else {
            		HeadwayLogger.info("Tag op had no effect");
            	}
               
            } catch (Exception t) {
            	// The exception is logged and rethrown, after fireFinished is called when tagging
            	// fails.
            	HeadwayLogger.logStackTrace(t);
            	fireFinished(je);
            	throw t;
            }

            fireFinished(je);
            
            // The tagger is returned as the job result.
            return TagTask.this.tagger;
   			
   		}
   			
   	};
   		
   	browser.getWorkspace().getJobManager().run(job);
		
	}

}
