package y.c.c.b;

/**
 * Describes one group by source role, target role, kind, reversal and order. else_ and goto_ are
 * the provider keys GroupOrthogonalLayouter reads.
 */
public class e {

	/**
	 * Data provider key of the source groups.
	 */
	public static final Object else_ = "yext.layout.orthogonal.mixed.Group.SOURCE_GROUP_KEY";

	/**
	 * Data provider key of the target groups.
	 */
	public static final Object goto_ = "yext.layout.orthogonal.mixed.Group.TARGET_GROUP_KEY";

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

	private short a;
	private short char_;

	private short new_;
	private short for_;
	private boolean long_;

	public e(short sourceRole, short targetRole, short kind, boolean reversed, short order) {
		this.a = sourceRole;
		this.char_ = targetRole;
		this.new_ = kind;
		this.long_ = reversed;
		this.for_ = order;
	}

	public short new_() {
		return a;
	}

	public short a() {
		return char_;
	}

	public short int_() {
		return new_;
	}

	public boolean do_() {
		return long_;
	}

	public short if_() {
		return for_;
	}

	/**
	 * True unless the target role is 2.
	 */
	public boolean byte_() {
		return char_ != 2;
	}

	/**
	 * True only when the source role is 1.
	 */
	public boolean for_() {
		return a == 1;
	}

	/**
	 * True only when the kind is 2.
	 */
	public boolean try_() {
		return new_ == 2;
	}
}
