/*
 * Wraps a delegate layouter in a RecursiveGroupLayouter, which stores both the delegate and the
 * group bounds provider. A layout run first lets this stage's own child lay out the graph, then
 * runs the group layouter that holds the delegate.
 */
package app.layout2;

import app.layout.AbstractLayoutStage;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import layout.grouping.GroupBoundsProvider;
import layout.grouping.RecursiveGroupLayouter;

public class LayoutWrapper extends AbstractLayoutStage {
	private LayouterKeys delegate;
	private RecursiveGroupLayouter delegateStore =
		new RecursiveGroupLayouter();
	
	public LayoutWrapper() {
		this(new StressLayout());
	}
	
	public LayoutWrapper(LayouterKeys delegate) {
		this.setDelegate(delegate);
	}
	
	public boolean canLayout(LayoutGraph handler) {
		// Needs a non-null graph, a child that accepts it or no child, and a delegate set on the
		// group layouter.
		return handler != null && 
				(getChild() == null || getChild().canLayout(handler)) && 
				this.getDelegate() != null;
	}

	public void doLayout(LayoutGraph handler) {
		LayouterKeys child = this.getChild();
		// The child runs first, so the group layouter sees the graph as the child left it.
		if (child != null)
			child.doLayout(handler);
		this.delegateStore.doLayout(handler);
	}

	public GroupBoundsProvider getStore() {
		return delegateStore.getLabeler();
	}

	public void setStore(GroupBoundsProvider store) {
		this.delegateStore.setLabeler(store);
	}

	public LayouterKeys getDelegate() {
		return delegateStore.getChild();
	}

	public void setDelegate(LayouterKeys delegate) {
		this.delegateStore.addChild(delegate);
	}
}
