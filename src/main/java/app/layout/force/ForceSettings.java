/*
 * Holds five slider policies, each wrapping a freshly created force or gravity model with its own
 * range, scale and start value. It registers them with an OrganicLayouter2 after the inherited
 * sliders. Value and scale accessors forward to the matching policy, while the mode accessors cast
 * the policy's model back to the concrete type built by the factory methods. applyPreset turns one
 * number into an energy value plus mode and force modes in a single call.
 */
package app.layout.force;

import y.graph.Config;

public class ForceSettings extends AbstractStage {
    LayoutPolicy modeSlider;
    LayoutPolicy forceSlider;
    LayoutPolicy thresholdSlider;
    LayoutPolicy springSlider;
    LayoutPolicy energySlider;

    public ForceSettings() {
        super();
        // Ranges differ per slider: 0 to 50 for mode and force, 0 to 200 on a logarithmic scale
        // for spring, 0 to 10000 for energy, and 0 to 1 on the FINE scale for threshold.
        modeSlider = new LayoutPolicy(createModeStrategy(), LayoutPolicy.FORMAT, 0, 50);
        modeSlider.setScale(LayoutPolicy.LINEAR);
        modeSlider.setValue(1.0);

        forceSlider = new LayoutPolicy(createForceStrategy(), LayoutPolicy.FORMAT, 0, 50);
        forceSlider.setScale(LayoutPolicy.LINEAR);
        forceSlider.setValue(1.0);

        springSlider = new LayoutPolicy(createScaleSettings(), LayoutPolicy.FORMAT, 0, 200);
        springSlider.setScale(LayoutPolicy.LOGARITHMIC);
        springSlider.setValue(0.3);

        energySlider = new LayoutPolicy(createEnergyStrategy(), LayoutPolicy.FORMAT, 0, 10000);
        energySlider.setScale(LayoutPolicy.LINEAR);
        energySlider.setValue(0.0);

        thresholdSlider = new LayoutPolicy(new VectorSampler(), LayoutPolicy.FORMAT, 0, 1);
        thresholdSlider.setScale(LayoutPolicy.FINE);
        thresholdSlider.setValue(0.01);

        // Each construction while the debug flag is set enables the global Config.enabled.
        if (ForceLayout.debugFlag) {
            Config.enabled = true;
        }
    }

    /**
     * Overriding a factory changes the model its slider wraps. The casts in the mode accessors
     * still require a PowerForceCalculator from createModeStrategy and a DistanceForceModel from
     * createForceStrategy.
     */
    GravityForce.WeightedGravityForce createScaleSettings() {
        return new GravityForce.WeightedGravityForce();
    }

    ForceModel createModeStrategy() {
        return new PowerForceCalculator();
    }

    ForceModel createForceStrategy() {
        return new DistanceForceModel();
    }

    ForceModel createEnergyStrategy() {
        return new DirectForceCalculator();
    }

	/**
	 * super.addSliders runs first, so the inherited sliders come ahead of these five, which follow
	 * in the order mode, force, threshold, spring, energy.
	 */
	public void addSliders(OrganicLayouter2 organicLayouter2) {
		super.addSliders(organicLayouter2);
		organicLayouter2.addForceModel(modeSlider);
		organicLayouter2.addForceModel(forceSlider);
		organicLayouter2.addForceModel(thresholdSlider);
		organicLayouter2.addForceModel(springSlider);
		organicLayouter2.addForceModel(energySlider);
	}

    public double getForceSliderValue() {
        return forceSlider.getValue();
    }

    public void setForceSliderValue(double forceSliderValue) {
        forceSlider.setValue(forceSliderValue);
    }

    public LayoutPolicy.Scale getForceSliderScale() {
        return this.forceSlider.getScale();
    }

    public void setForceSliderScale(LayoutPolicy.Scale forceSliderScale) {
        this.forceSlider.setScale(forceSliderScale);
    }

    public double getModeSliderValue() {
        return modeSlider.getValue();
    }

    public void setModeSliderValue(double modeSliderValue) {
        modeSlider.setValue(modeSliderValue);
    }

    public LayoutPolicy.Scale getModeSliderScale() {
        return modeSlider.getScale();
    }

    public void setModeSliderScale(LayoutPolicy.Scale modeSliderScale) {
        modeSlider.setScale(modeSliderScale);
    }

	public void setEnergySliderValue(double energySliderValue) {
		this.energySlider.setValue(energySliderValue);
	}

	public double getEnergySliderValue() {
		return energySlider.getValue();
	}

    public double getThresholdSliderValue() {
        return thresholdSlider.getValue();
    }

    public void setThresholdSliderValue(double thresholdSliderValue) {
        thresholdSlider.setValue(thresholdSliderValue);
    }

    public LayoutPolicy.Scale getThresholdSliderScale() {
        return thresholdSlider.getScale();
    }

    public void setThresholdSliderScale(LayoutPolicy.Scale fineSliderScale) {
        thresholdSlider.setScale(fineSliderScale);
    }

    public double getSpringSliderValue() {
        return springSlider.getValue();
    }

    public void setSpringSliderValue(double springSliderValue) {
        springSlider.setValue(springSliderValue);
    }

    public LayoutPolicy.Scale getSpringSliderScale() {
        return springSlider.getScale();
    }

    public void setSpringSliderScale(LayoutPolicy.Scale forceStrategy) {
        springSlider.setScale(forceStrategy);
    }

    /**
     * Casts the force slider's model to DistanceForceModel, the type createForceStrategy returns;
     * a model of any other type throws ClassCastException.
     */
    public void setForceStrategy(int mode) {
        ((DistanceForceModel) forceSlider.getModel()).setMode(mode);
    }

    /**
     * Casts the mode slider's model to PowerForceCalculator, the type createModeStrategy returns,
     * with the same ClassCastException risk for other types.
     */
    public void setModeStrategy(int mode) {
        ((PowerForceCalculator) modeSlider.getModel()).setMode(mode);
    }

    public int getForceStrategy() {
        return ((DistanceForceModel) forceSlider.getModel()).getMode();
    }

    public int getModeStrategy() {
        return ((PowerForceCalculator) modeSlider.getModel()).getMode();
    }

    // Maps a single value to energy, mode and force settings.
    public void applyPreset(double d) {
        // Exact zero is the only input that selects mode 1. The remaining branches are checked in
        // ascending order, so the first upper bound above d decides the result.
        if (d == 0.0) {
            setEnergySliderValue(0.0);
            setModeStrategy(1);
            setForceStrategy(1);
            return;
        }

        // Negative values also land here, giving energy 0, mode 2 and force 1.
        if (d < 0.2) {
            setEnergySliderValue(0.0);
            setModeStrategy(2);
            setForceStrategy(1);
            return;
        }
        if (d < 0.4) {
            setEnergySliderValue(0.0);
            setModeStrategy(2);
            setForceStrategy(2);
            return;
        }
        if (d < 0.5) {
            setEnergySliderValue(0.0);
            setModeStrategy(2);
            setForceStrategy(2);
            return;
        }
        if (d < 0.6) {
            setEnergySliderValue(0.0);
            setModeStrategy(3);
            setForceStrategy(2);
            return;
        }
        if (d < 0.7) {
            setEnergySliderValue(0.0);
            setModeStrategy(3);
            setForceStrategy(3);
            return;
        }
        // Example: d = 0.75 fails every earlier test and stops here, with energy 0.1 and both
        // modes set to 3.
        if (d < 0.8) {
            setEnergySliderValue(0.1);
            setModeStrategy(3);
            setForceStrategy(3);
            return;
        }
        if (d < 0.9) {
            setEnergySliderValue(0.3);
            setModeStrategy(3);
            setForceStrategy(3);
            return;
        }
        if (d < 1.0) {
            setEnergySliderValue(0.6);
            setModeStrategy(3);
            setForceStrategy(3);
            return;
        }
        // Any d of 1.0 or more ends here with energy 2, and so does NaN, since every comparison
        // above is false for it.
        setEnergySliderValue(2.0);
        setModeStrategy(3);
        setForceStrategy(3);
    }
}
