/*
 * Flow graph whose per-edge info objects also carry a boolean mark, which isMarked and mark read
 * and set through getInfo. Nodes are marked separately, by storing the state value 3 through
 * getState and setState.
 */
package app.layout.flow;

import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;
import orthogonal.general.FlowGraph;

/**
 * A flow graph that can mark edges and give nodes a mark state.
 */
public class MarkedGraph extends FlowGraph {
	private static final int MARKED_STATE = 3;

	public MarkedGraph(Graph g) {
		super(g);
	}

	public boolean isMarked(Edge e){
		return ((MarkedNodeInfo)getInfo(e)).isMarked();
	}

	public void mark(Edge e){
		((MarkedNodeInfo) getInfo(e)).setMarked(true);
	}

	/**
	 * Supplies MarkedNodeInfo objects, the type that isMarked and mark cast getInfo results to.
	 */
	protected NodeInfo createNodeInfo(){
		return new MarkedNodeInfo();
	}
	
	public boolean hasMarkState(Node n){
		return getState(n) == MARKED_STATE;
	}

	public void setMarkState(Node n){
		setState(n, MARKED_STATE);
	}
	
	public class MarkedNodeInfo extends NodeInfo{
		private boolean marked;

		public boolean isMarked() {
			return marked;
		}

		public void setMarked(boolean marked) {
			this.marked = marked;
		}

	}
}
