package app.layout.force;

import java.util.List;

/**
 * Base of the settings and features that configure an {@link OrganicLayouter2}: applying the
 * stage first configures the layouter, then adds the stage's sliders (its weighted forces).
 */
public abstract class AbstractStage implements LayoutStage {

	public void apply(OrganicLayouter2 layouter) {
		configure(layouter);
		addSliders(layouter);
	}

	/** Sets the layouter's options and registers processors. Does nothing by default. */
	public void configure(OrganicLayouter2 layouter) {
	}

	/** Adds the stage's weighted forces to the layouter. Adds none by default. */
	public void addSliders(OrganicLayouter2 layouter) {
	}

	/**
	 * Makes sure a stage of the given class is among the layouter's stages, adding a new one when
	 * none is.
	 */
	protected void requireFeature(OrganicLayouter2 layouter, Class featureClass) {
		List stages = layouter.getStages();
		for (int i = 0; i < stages.size(); i++) {
			if (featureClass.isInstance(stages.get(i)))
				return;
		}
		try {
			layouter.addStage((LayoutStage) featureClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create feature " + featureClass.getName(), e);
		}
	}
}
