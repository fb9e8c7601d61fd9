package app.layout.stage;

/**
 * The edge style step with settings: whether it runs, whether the edges at a node are placed
 * symmetrically, and whether edge ends are aligned, with the alignment to use (-1 for the
 * pipeline's default).
 */
public class ConfigurableStage extends SequentialStage {

	private boolean enabled;
	private boolean symmetric;
	private boolean aligning;
	private int alignment;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSymmetric() {
		return symmetric;
	}

	public void setSymmetric(boolean symmetric) {
		this.symmetric = symmetric;
	}

	public boolean isAligning() {
		return aligning;
	}

	public void setAligning(boolean aligning) {
		this.aligning = aligning;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
}
