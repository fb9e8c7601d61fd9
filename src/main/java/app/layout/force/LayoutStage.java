/*
 * Stages register their passes on an OrganicLayouter2 through apply, which addStage calls once.
 */
package app.layout.force;

public interface LayoutStage
{
	void apply(OrganicLayouter2 layouter);
}
