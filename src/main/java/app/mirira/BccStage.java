package app.mirira;

import graph.cursor.Stage;

/**
 * A stage that is run with a {@link PortAssigner}.
 */
public interface BccStage extends Stage {

	/**
	 * Runs this stage with the PortAssigner it is given.
	 */
	void run(PortAssigner bccData);
}
