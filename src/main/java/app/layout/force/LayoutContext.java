/*
 * Carries the state of one layout run that passes and models read: the ForceLayout data, the
 * owning layouter, the iteration number and temperature the layouter writes each step, a random
 * source, the run's start time and two task runners. The runners are created here and must be shut
 * down once through releaseTrackers when the run ends.
 */
package app.layout.force;

import app.cursor.SeededRandom;
import app.cursor.TaskRunner;
import app.cursor.TaskRunnerFactory;

public class LayoutContext
{
	private ForceLayout layoutData;
    private OrganicLayouter2 layouter;
    private int iteration;
    private double temperature;
    private TaskRunner primaryTracker;
    private TaskRunner secondaryTracker;
    private SeededRandom random;
    private long startTime;
    
    /**
     * Leaves every field unset; getMaximumDistance and getMinimumDistance then throw
     * NullPointerException unless a subclass overrides them.
     */
    protected LayoutContext()
    {
    }
    
    LayoutContext(ForceLayout state, OrganicLayouter2 layouter)
    {
        this(state, layouter, true, true);
    }
    
    /**
     * With setSeed the random source uses a fixed seed so runs repeat, except while
     * ForceLayout.debugFlag is set, where it falls through to an unseeded one. When
     * independantSecondaryTracker is false both fields hold the same runner, which releaseTrackers
     * relies on to shut it down only once.
     */
    LayoutContext(ForceLayout state, OrganicLayouter2 layouter, boolean setSeed, boolean independantSecondaryTracker)
    {
        layoutData = state;
        this.layouter = layouter;
        startTime = System.currentTimeMillis();
        if(setSeed)
        {
            random = new SeededRandom(1337L);
            if(!ForceLayout.debugFlag)
            {
                primaryTracker = TaskRunnerFactory.getDefault().createTaskRunner();
                secondaryTracker = independantSecondaryTracker ? TaskRunnerFactory.getDefault().createTaskRunner() : primaryTracker;
                return;
            }
        }
        random = new SeededRandom();
        primaryTracker = TaskRunnerFactory.getDefault().createTaskRunner();
        secondaryTracker = independantSecondaryTracker ? TaskRunnerFactory.getDefault().createTaskRunner() : primaryTracker;
    }

    OrganicLayouter2 getLayouter()
    {
        return layouter;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public double getTemperature()
    {
        return temperature;
    }

    void setTemperature(double x)
    {
        temperature = x;
    }

    public ForceContext getLayoutData()
    {
        return layoutData;
    }

    void setLayoutData(ForceLayout data)
    {
        layoutData = data;
    }

    public int getIteration()
    {
        return iteration;
    }

    void setIteration(int x)
    {
        iteration = x;
    }

    public SeededRandom getRandom()
    {
        return random;
    }

    /**
     * Counted from construction of this context, not from the first iteration.
     */
    public long getElapsedTime()
    {
        return System.currentTimeMillis() - startTime;
    }

    ForceLayout getLayoutDataRaw()
    {
        return layoutData;
    }

    public double getMaximumDistance()
    {
        return layouter.getMaximumDistance();
    }

    public double getMinimumDistance()
    {
        return layouter.getMinimumDistance();
    }

    TaskRunner getPrimaryTracker()
    {
        return primaryTracker;
    }

    TaskRunner getSecondaryTracker()
    {
        return secondaryTracker;
    }

    /**
     * Both trackers are shut down, and a shared tracker only once. A
     * second call throws NullPointerException.
     */
    void releaseTrackers()
    {
        if(primaryTracker != secondaryTracker)
        {
            primaryTracker.shutdown();
        }
        primaryTracker = null;
        secondaryTracker.shutdown();
        secondaryTracker = null;
    }

}
