package app.layout.flow;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import orthogonal.general.LayoutPipeline;
import orthogonal.general.Layouter;
import orthogonal.general.Router;
import app.layout.stage.ConfigurableStage;
import app.layout.stage.DefaultStage;
import app.layout.stage.SequentialStage;

/**
 * A layouter that configures and runs a layout pipeline.
 *
 * This class provides setter and getter methods to modify and to
 * access layout styles.
 */
public class LayoutConfig extends AbstractLayouter implements LayoutConstants {

	protected short routingMode = ROUTE_0;
	/**
	 * The LABEL_ constants are int, but as compile-time constants that fit in a short they can be
	 * assigned here without a cast.
	 */
	protected short labelMode   = LABEL_0;
	protected short lineStyle   = STYLE_0;
	protected short portMode   = ALIGN_0;

	private int spacing = 3;

	private int gridSize = 25;

	/**
	 * The layouter created by the last layout run.
	 */
	private Layouter result = null;

	private boolean smoothing = false;

	/**
	 * Default constructor.
	 */
	public LayoutConfig() {
		init();
	}

	public int getGridSize() {
		return gridSize;
	}
	public void setGridSize(int gridSize) {
		this.gridSize = gridSize;
	}

	public void setRoutingMode(short routingMode) {
		this.routingMode = routingMode;
	}
	
	public short getRoutingMode() {
		return routingMode;
	}

	public short getLabelMode() {
		return labelMode;
	}
	public void setLabelMode(short labelMode) {
		this.labelMode = labelMode;
	}
	
	public short getLineStyle() {
		return lineStyle;
	}
	public void setLineStyle(short lineStyle) {
		this.lineStyle = lineStyle;
	}
	
	public void setPortMode(short portMode) {
		this.portMode = portMode;
	}
	
	public short getPortMode() {
		return portMode;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	
	public int getSpacing() {
		return spacing;
	}
	
	public void setSmoothing(boolean smoothing) {
		this.smoothing = smoothing;
	}

	public Layouter getResult() {
		return result;
	}
	
	/**
	 * Returns <TT>true</TT> for every graph.
	 */
	public boolean canLayoutCore(LayoutGraph graph) {
		return true;
	}
	
	/**
	 * A new pipeline is built on every call, so setter changes made after a run apply to the next
	 * one, and result holds only the latest run's layouter.
	 */
	public void doLayoutCore(LayoutGraph graph) {
		LayoutPipeline layouter = new LayoutPipeline();
		layouter.setGridSize(gridSize);
				// For a line style or routing mode outside the cases below, the stage or router
				// handed to the pipeline is null.
				SequentialStage stage = createEdgeStyle();
		Router router = createRouter();
		LayoutPass pass	  = createPass();
		pass.setSmoothing(smoothing);
		pass.setGridSize(getGridSize());
		pass.setLabelMode(labelMode);
		pass.setPortMode(portMode);
		pass.setSpacing(spacing);
		layouter.setEdgeStyle(stage);
		layouter.setRouter(router);
		layouter.setPass(pass);
		layouter.run(graph);
		result = layouter.getResult();
	}

	/**
	 * Returns the stage for the edge style defined by <TT>lineStyle</TT>,
	 * or <TT>null</TT> for an unknown style.
	 */
	protected SequentialStage createEdgeStyle() {
		// Styles 0 and 2 align with alignment -1, while 1 and 3 don't align; 0 and 1 are
		// symmetric, 2 and 3 are not. Value 4 gives a DefaultStage with no further setup.
		switch (getLineStyle()) {
			case STYLE_0 : {
				ConfigurableStage ss = new ConfigurableStage();
				ss.setEnabled(true);
				ss.setSymmetric(true);
				ss.setAligning(true);
				ss.setAlignment(-1);
				return ss;
			}
			case STYLE_1 : {
				ConfigurableStage sss = new ConfigurableStage();
				sss.setEnabled(true);
				sss.setSymmetric(true);
				sss.setAligning(false);
				return sss;
			}
			case 2 : {
				ConfigurableStage ss = new ConfigurableStage();
				ss.setEnabled(true);
				ss.setSymmetric(false);
				ss.setAligning(true);
				ss.setAlignment(-1);
				return ss;
			}
			case 3 : {
				ConfigurableStage cs = new ConfigurableStage();
				cs.setEnabled(true);
				cs.setSymmetric(false);
				cs.setAligning(false);
				return cs;
			}
			case ROUTE_4 : {
				return new DefaultStage();
			}
			default : return null;
		}
	}

	/**
	 * Returns the router for the routing mode,
	 * or <TT>null</TT> for an unknown mode.
	 */
	protected Router createRouter() {
		// Both modes use Chain2 and differ only in the strategy set on it.
		switch (getRoutingMode()) {
			case ROUTE_0 : {
				Chain2 cr = new Chain2();
				cr.setStrategy(new DefaultStrategy());
				return cr;
			}
			case 1 : {
				Chain2 cr = new Chain2();
				cr.setStrategy(new AlternateStrategy());
				return cr;
			}
			default : return null;
		}

	}

	/**
	 * Returns the pass that is configured for a layout run.
	 */
	protected LayoutPass createPass() {
		// Subclasses can override this to supply another pass; layout sets smoothing, grid size,
		// label mode, port mode and spacing after creation, replacing any values set here.
		return new LayoutPass();
	}

}
