package y.layout.layout2;

/**
 * Describes the part of a graph that a layout works on: the number of its partitions, and the
 * keys of the graph data maps that mark its member nodes and its fixed group nodes.
 */
public class Subgraph {
	/** Node data map key: true for the nodes that belong to the subgraph. */
	public static final Object MEMBERS_KEY = "SUBGRAPH_MEMBERS_DPKEY";
	/** Node data map key: FIXED_CONTENTS or FIXED_BOUNDS for a group node that keeps its layout. */
	public static final Object FIXED_KEY = "SUBGRAPH_FIXED_GROUPS_DPKEY";
	/** Marks a group node whose contents keep their layout. */
	public static final Object FIXED_CONTENTS = "FIXED_CONTENTS";
	/** Marks a group node whose bounds keep their size and place. */
	public static final Object FIXED_BOUNDS = "FIXED_BOUNDS";

	private final int partitionCount;

	public Subgraph(int partitionCount) {
		this.partitionCount = partitionCount;
	}

	/** Returns the number of partitions of the subgraph. */
	public int getPartitionCount() {
		return partitionCount;
	}
}
