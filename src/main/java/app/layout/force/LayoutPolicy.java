package app.layout.force;

/**
 * A weighted force: wraps a force model and scales the force it computes by a value that lies
 * between a minimum and a maximum, as a slider of the layout settings would set it. Added to an
 * {@link OrganicLayouter2} as a stage, it registers itself as one of the layouter's force models.
 */
public class LayoutPolicy implements ForceModel, LayoutStage {

	/** The kind of scale a slider shows the value on. */
	public static final class Scale {
		private final String name;

		private Scale(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public static final Scale LINEAR = new Scale("linear");
	public static final Scale LOGARITHMIC = new Scale("logarithmic");
	public static final Scale FINE = new Scale("fine");

	/** Policies: how the value is presented. Each one scales the force by the value. */
	public static final int DEFAULT_POLICY = 0;
	public static final int ALTERNATE_POLICY = 1;
	public static final int FORMAT = DEFAULT_POLICY;
	public static final int TYPE_DOUBLE = DEFAULT_POLICY;
	public static final int STRENGTH_MODE = DEFAULT_POLICY;
	public static final int REGION_MODE = ALTERNATE_POLICY;

	private final ForceModel model;
	private int policy;
	private final double min;
	private final double max;
	private double value = 1.0;
	private Scale scale = LINEAR;

	public LayoutPolicy(ForceModel model, int policy, double min, double max) {
		this.model = model;
		this.policy = policy;
		this.min = min;
		this.max = max;
		setValue(value);
	}

	public ForceModel getModel() {
		return model;
	}

	public void setPolicy(int policy) {
		this.policy = policy;
	}

	/** The value is kept between the minimum and the maximum. */
	public void setValue(double value) {
		this.value = Math.max(min, Math.min(max, value));
	}

	public double getValue() {
		return value;
	}

	public void setScale(Scale scale) {
		this.scale = scale;
	}

	public Scale getScale() {
		return scale;
	}

	/** The wrapped model's force times the value; a value of 0 turns the force off. */
	public Vector2 computeForce(NodeContext node, LayoutContext context, MutablePoint force) {
		if (value == 0.0)
			return force;
		Vector2 result = model.computeForce(node, context, force);
		if (result != force && result != null)
			force.addVector(result);
		force.scale(value);
		return force;
	}

	public void apply(OrganicLayouter2 layouter) {
		layouter.addForceModel(this);
	}
}
