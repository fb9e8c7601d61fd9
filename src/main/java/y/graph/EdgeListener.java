/*
 * Listener interface that receives graph events through one callback.
 */
package y.graph;

import java.util.EventListener;

public interface EdgeListener extends EventListener {
	void onEvent(GraphEvent event);
}
