/*
 * Configures an OrganicLayouter2: after the base configuration it requires a feature class loaded
 * by name, sets an OverlapRemover stage, and registers one LabelLayouter as an initial processor
 * whose release is called from a final processor, so the same object set up before layout is
 * released after it.
 */
package app.layout.force;

/**
 * Feature that configures an organic layouter for fixed groups.
 */
public class FixedGroupingFeature extends AbstractStage {
	static Class featureClass;
	/**
	 * The data provider key for the fixed group nodes.
	 */
	public static final Object FIXED_GROUP_NODE_DP_KEY = "y.layout.organic.generic.FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY";

	public void configure(final OrganicLayouter2 organicLayouter) {
		super.configure(organicLayouter);
		// The class is looked up only while featureClass is null and is then cached there; a
		// missing class surfaces as NoClassDefFoundError from classForName.
		requireFeature(organicLayouter, featureClass == null ? (featureClass = classForName("app.layout.force.NodeLabelStage")) : (featureClass));
		organicLayouter.setLayoutStage(new OverlapRemover());
		final LabelLayouter fixedGroupingInitializer = new LabelLayouter(organicLayouter);
		organicLayouter.addInitialProcessor(fixedGroupingInitializer);
		organicLayouter.addFinalProcessor(new LabelPass() {
			public void process(LayoutContext context, ForceLayout layout) {
				fixedGroupingInitializer.release(layout);
			}
		});
	}

	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
