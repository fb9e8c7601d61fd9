package app.layout.flow;

import orthogonal.general.Direction;

/**
 * A turn that connects two chains.
 *
 * This class provides accessors to get a turn's type and its direction.
 */
public class HullTurn {

	public static final int TYPE_CONVEX	  = 0;
	public static final int TYPE_CONCAVE	 = 1;

	public static final int DIR_FORWARD	  = 0;
	public static final int DIR_BACKWARD	 = 1;
	/**
	 * These are plain ints, while the direction field holds a Direction object and is never
	 * compared with them here.
	 */
	public static final int DIR_NONE		 = 2;

	/**
	 * Chain the turn moved from.
	 */
	private PathList from;
		
	/**
	 * Chain the turn moved to.
	 */
	private PathList to;
	
	/**
	 * Turn type.
	 */
	private int type;
		
	/**
	 * Turn direction.
	 */
	private Direction direction;

	/**
	 * Index of this turn.
	 */
	private int index;
		
	/**
	 * Whether the turn was visited.
	 */
	private boolean visited = false;

	/**
	 * Whether the turn is flagged.
	 */
	private boolean flagged = false;

	/**
	 * Creates a turn from the given chains, type and direction.
	 *
	 * @param from chain the turn started at
	 * @param to chain the turn ends at
	 * @param type whether it is a concave or a convex turn (one of TYPE_XXX)
	 * @param direction the turn's direction
	 * @param index the index of this turn
	 */
	public HullTurn(PathList from, PathList to, int type, Direction direction, int index) {
		this.from	  = from;
		this.to		= to;
		this.type	  = type;
		this.direction = direction;
		this.index	 = index;
	}

	/**
	 * No range check is made; only TYPE_CONCAVE is told apart in this class, so any other value
	 * acts as convex.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public int getType() {
		return type;
	}

	public Direction getDirection() {
		return direction;
	}

	public PathList getFrom() {
		return from;
	}

	public PathList getTo() {
		return to;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * Visited and flagged both start false and change only through their setters.
	 */
	public void setVisited(boolean visited) {
		this.visited = visited;
	}
	
	public boolean isVisited() {
		return visited;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String toString() {
		// Every type other than TYPE_CONCAVE prints as convex.
		String t	  = type == TYPE_CONCAVE ? "KONKAVE" : "KONVEX";
		return "type=" + t + " dir=" + direction;
	}
}
