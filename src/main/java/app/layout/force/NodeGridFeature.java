package app.layout.force;

import app.cursor.AbstractDataReader;
import y.graph.DataMap;
import y.graph.Node;
import app.layout.LayoutGraph;
import app.layout.grid.GridListener;
import app.layout.grid.NodeGrid;

/**
 * Builds a node grid while the layout runs and registers it as a data provider on the layout graph.
 * 
 * The grid's cell size is given to the constructor and defaults to 300.
 */

public class NodeGridFeature extends AbstractStage {
	/**
	 * Key under which the grid provider is registered and looked up; gridOf fails unless this
	 * feature was configured on the layouter.
	 */
	public static final Object NODE_GRID_KEY = "NodeGridFeature.DP_KEY_NODE_GRID";
	private NodeGrid grid;
	private GridListener gridBinder;

	private int gridSize;

	public NodeGridFeature() {
		this(300);
	}
	public NodeGridFeature(int gridSize) {
		this.gridSize = gridSize;
	}

	public void configure(final OrganicLayouter2 layouter) {
		super.configure(layouter);

		layouter.addPostProcessor(new LabelPass() {
			public void process(LayoutContext context,final ForceLayout forceLayout) {
				// The grid exists only after this post processor has run, so the initial processor
				// must tolerate a null grid.
				grid = new NodeGrid(gridSize, gridSize, new NodeGrid.SizeProvider() {
					public double sizeOf(Node node) {
						NodeContext nodeContext = forceLayout.wrapNode(node);
						// A node without a context gets size 0.
						return nodeContext == null ? 0 : nodeContext.getCenterZ();
					}
				});

				grid.placeAll(forceLayout.getGraph());
				gridBinder = new GridListener(grid);
				forceLayout.getGraph().addGraphListener(gridBinder);
				// The provider ignores its argument and always returns the current grid, which is
				// why gridOf can pass null.
				forceLayout.getGraph().addDataProvider(NODE_GRID_KEY, new AbstractDataReader() {
					public Object get(Object dataHolder) {
						return grid;
					}
				});

				// keeps the grid in step with the moving nodes
				forceLayout.addListener(new LayoutListener2() {
					public void layoutChanged(LayoutEvent e) {
						grid.placeWithSize(e.getNode().getNode(), e.getOldX(), e.getOldY(), e.getOldZ());
						grid.placeSized(e.getNode().getNode(), e.getNewX(), e.getNewY(), e.getNewSize());
					}
				});
			}
		});

		layouter.addInitialProcessor(new LabelPass() {
			public void process(LayoutContext context,ForceLayout forceLayout) {
				// Nothing to rebuild before the post processor has created the grid.
				if (grid == null) { return; }

				grid.clear();
				grid.placeAll(forceLayout.getGraph());
			}
		});

		layouter.addFinalProcessor(new LabelPass() {
			public void process(LayoutContext context,ForceLayout forceLayout) {
				// Removes the listener and provider registered by the most recent post processor
				// run, and drops the grid, whose size provider reads this layout's node states.
				forceLayout.getGraph().removeGraphListener(gridBinder);
				forceLayout.getGraph().removeDataProvider(NODE_GRID_KEY);
				grid = null;
			}
		});
	}

	public static NodeGrid gridOf(ForceContext layoutData) {
		return gridOf(layoutData.getGraph());
	}

	public static NodeGrid gridOf(LayoutGraph graph) {
		DataMap grid = graph.getDataProvider(NODE_GRID_KEY);

		// Reached when this feature was not configured or the final processor has already removed
		// the provider.
		if (grid == null) {
			throw new IllegalStateException("No DataProvider containing the grid found."
					+ "Has the feature NodeGridFeature been added to the GenericOrganicLayouter?");
		}

		return (NodeGrid) grid.get(null);
	}
}
