package app.layout2;

import app.layout.AbstractLayoutStage;
import app.layout.LayouterKeys;
import app.layout.RoutedGraph;
import layout.grouping.GroupBoundsProvider;
import layout.grouping.RecursiveGroupLayouter;

/**
 * Runs its own child first, then the delegate through a RecursiveGroupLayouter that holds the
 * delegate as its child and the store as its labeler.
 */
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
	
	/**
	 * Needs a handler and a delegate; a child, if present, must also accept the handler.
	 */
	public boolean canRoute(RoutedGraph handler) {
		return handler != null && 
				(getChild() == null || getChild().canRoute(handler)) && 
				this.getDelegate() != null;
	}

	public void route(RoutedGraph handler) {
		LayouterKeys child = this.getChild();
		if (child != null)
			child.route(handler);
		this.delegateStore.route(handler);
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
