package y.c.c.b;

/**
 * Describes one group by source role, target role, kind, reversal and order.
 * {@link #SOURCE_GROUP_KEY} and {@link #TARGET_GROUP_KEY} are the provider keys
 * GroupOrthogonalLayouter reads.
 */
public class GroupStyle {

	/**
	 * Data provider key of the source groups.
	 */
	public static final Object SOURCE_GROUP_KEY = "yext.layout.orthogonal.mixed.Group.SOURCE_GROUP_KEY";

	/**
	 * Data provider key of the target groups.
	 */
	public static final Object TARGET_GROUP_KEY = "yext.layout.orthogonal.mixed.Group.TARGET_GROUP_KEY";

	public final static boolean if_ = true;

	public final static boolean void_ = false;

	public final static short b = 0;

	public final static short case_ = 1;

	public final static short d = 1;

	public final static short byte_ = 2;

	public final static short try_ = 1;

	public final static short do_ = 2;

	public final static short c = 0;

	public final static short int_ = 1;

	private short sourceRole;
	private short targetRole;

	private short kind;
	private short order;
	private boolean reversed;

	public GroupStyle(short sourceRole, short targetRole, short kind, boolean reversed, short order) {
		this.sourceRole = sourceRole;
		this.targetRole = targetRole;
		this.kind = kind;
		this.reversed = reversed;
		this.order = order;
	}

	public short getSourceRole() {
		return sourceRole;
	}

	public short getTargetRole() {
		return targetRole;
	}

	public short getKind() {
		return kind;
	}

	public boolean isReversed() {
		return reversed;
	}

	public short getOrder() {
		return order;
	}

	/**
	 * True unless the target role is 2.
	 */
	public boolean byte_() {
		return targetRole != 2;
	}

	/**
	 * True only when the source role is 1.
	 */
	public boolean for_() {
		return sourceRole == 1;
	}

	/**
	 * True only when the kind is 2.
	 */
	public boolean try_() {
		return kind == 2;
	}
}
