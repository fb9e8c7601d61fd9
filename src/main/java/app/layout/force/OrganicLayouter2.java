/*
 * Runs a force-directed layout as a fixed pipeline of pluggable passes. doLayoutCore calls
 * initialize, then performIterations, then finish, each relying on the one before: initialize
 * builds the ForceLayout state and LayoutContext that every pass receives, the loop advances them,
 * and finish runs the closing passes before disposing the state and shutting down the context's
 * task runners. Stages added through addStage fill four processor lists that run in insertion
 * order at fixed points: initial and post processors once in initialize, step processors once per
 * iteration, final processors once in finish.
 */
package app.layout.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.cursor.AbstractDataReader;
import app.layout.AbstractLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout2.OrganicLayouter;
import graph.algorithms.Deadline;
import layout.grouping.GroupingKeys;
import y.graph.Config;
import y.graph.DataMap;

public class OrganicLayouter2 extends AbstractLayouter
{
	
    /**
     * Id map found on the graph before layout; a fallback reader replaces it during the run and
     * finish puts it back.
     */
    private DataMap layoutDataMap;
    
    private List postProcessors = new ArrayList();
    private List finalProcessors = new ArrayList();
    private List stepProcessors = new ArrayList();
    private List initialProcessors = new ArrayList();
    private List forceModels = new ArrayList();
    private List layoutListeners = new ArrayList();
    /**
     * The applier, force model and displacement model must be set before doLayoutCore, because
     * configureForceModels wires them together once per run; one replaced mid-run stays unwired.
     */
    private LayoutListener forceApplier = new SwapOptimizer(false);
    private ActionHandler displacementModel = new ForceDisplacer();

    private StopCriterion terminationCriterion = new ConvergenceCalculator();
    
    /**
     * Both default to 50 and reach passes through LayoutContext's distance getters.
     */
    private double maximumDistance = DEFAULT_MAX_DISTANCE;
    private double minimumDistance = DEFAULT_MIN_DISTANCE;

    private boolean running;
    
    protected LayoutContext context;
    private ForceLayout state;
    
    private MagnitudeCalculator forceModel = new DampedDisplacementModel();
    private List stages = new ArrayList();
    private boolean randomized = true;
    public static final Object STATE_KEY = OrganicLayouter.edgeLengthKey;
    private boolean centerGraph = true;
    private boolean useSeed;
    
    public static final double DEFAULT_MIN_DISTANCE = 50;
    public static final double DEFAULT_MAX_DISTANCE = 50;
    
    public boolean getUseSeed()
    {
        return useSeed;
    }

    public void setUseSeed(boolean useSeed)
    {
        this.useSeed = useSeed;
    }

    public boolean getCenterGraph()
    {
        return centerGraph;
    }

    public void setCenterGraph(boolean centerGraph)
    {
        this.centerGraph = centerGraph;
    }

    public OrganicLayouter2()
    {
        this(true);
    }
    
    /**
     * Registration order sets run order: the default stage's passes come first in each list, then
     * NodeSizeAdjuster among the initial processors, then whatever NodeLabelStage adds.
     */
    public OrganicLayouter2(boolean defaultInitialization)
    {
        boolean myInt = ForceLayout.debugFlag;
        setComponentLayouterEnabled(false);
        setSelfLoopLayouterEnabled(true);
        if(defaultInitialization)
            addDefaultStage();
        addInitialProcessor(new NodeSizeAdjuster(this));
        addDefaultFinalizer();
        if(Config.enabled)
            ForceLayout.debugFlag = !myInt;
    }

    protected void addDefaultStage()
    {
        addStage(new ForceSettings());
    }

    protected void addDefaultFinalizer()
    {
        addStage(new NodeLabelStage());
    }

    /**
     * apply runs at once, so a stage added later appends its passes behind those already
     * registered, and adding a stage twice registers its passes twice.
     */
    public void addStage(LayoutStage stage)
    {
        stage.apply(this);
        stages.add(stage);
    }

    public List getStages()
    {
        return Collections.unmodifiableList(stages);
    }

    public boolean canLayoutCore(LayoutGraph graph)
    {
        return hasNodes(graph);
    }

    public boolean hasNodes(LayoutGraph graph)
    {
        return graph.nodeCount() != 0;
    }

    /**
     * The iteration count that performIterations returns is not used here.
     */
    public void doLayoutCore(LayoutGraph graph)
    {
        initialize(graph);
        int completedIterations = 0;
        performIterations(completedIterations);
        finish(graph);
    }

    /**
     * State must exist before the context that wraps it; initial processors run before
     * configureForceModels, and post processors run after the models are wired.
     */
    protected void initialize(LayoutGraph graph)
    {
        prepareGraph(graph);
        this.state = createLayoutData(graph);
        this.context = createContext();
        runInitialProcessors();
        configureForceModels();
        runPostProcessors();
    }

    protected int performIterations(int completedIterations)
    {
        boolean myInt = ForceLayout.debugFlag;
        running = true;
        Deadline deadline = Deadline.getOrDefault(state.getGraph());
        // Each round asks the termination criterion first, then the graph's deadline; either one
        // ends the loop before that round's work.
        while(!shouldStop())
        {
            boolean shouldStop = deadline.isExpired();
            if(myInt)
                return shouldStop ? 1 : 0;
            if(shouldStop)
                break;
            // The 0-based index and the criterion's ratio, stored as temperature, are put into the
            // context before the applier and step processors run.
            recordIteration(completedIterations);
            forceApplier.onState(context);
            runStepProcessors();
            afterIteration();
            completedIterations++;
            if(myInt)
                break;
        }

        return completedIterations;
    }

    /**
     * Must run once after initialize: releaseState clears state, so a second call fails in
     * centerLabels, and releaseTrackers throws on a second call. Final processors go first because
     * they still receive the live state.
     */
    protected void finish(LayoutGraph graph)
    {
        runFinalProcessors();
        finishState();
        releaseState(graph);
        context.releaseTrackers();
        notifyAfterLayout(graph);
        // If the graph had no id map, prepareGraph installed no reader, so nothing is put back.
        if(layoutDataMap != null)
            graph.addDataMap(GroupingKeys.nodeIdKey, layoutDataMap);
        running = false;
    }

    protected void releaseState(LayoutGraph graph)
    {
        state.dispose(graph);
        state = null;
    }

    protected void recordIteration(int iteration)
    {
        context.setIteration(iteration);
        double temperature = terminationCriterion.computeRatio(context);
        context.setTemperature(temperature);
    }

    protected void afterIteration()
    {
    }

    private void runStepProcessors()
    {
        boolean debugFlag = ForceLayout.debugFlag;
        int i = 0;
        do
        {
            if(i >= stepProcessors.size())
                break;
            LabelPass pass = (LabelPass)stepProcessors.get(i);
            pass.process(context, state);
            i++;
            if(debugFlag)
                break;
        } while(true);
    }

    private void runFinalProcessors()
    {
        boolean debugFlag = ForceLayout.debugFlag;
        int i = 0;
        do
        {
            if(i >= finalProcessors.size())
                break;
            LabelPass pass = (LabelPass)finalProcessors.get(i);
            pass.process(context, state);
            i++;
            if(debugFlag)
                break;
        } while(true);
    }

    private void runPostProcessors()
    {
        boolean debugFlag = ForceLayout.debugFlag;
        int i = 0;
        do
        {
            if(i >= postProcessors.size())
                break;
            LabelPass pass = (LabelPass)postProcessors.get(i);
            pass.process(context, state);
            i++;
            if(debugFlag)
                break;
        } while(true);
    }

    protected boolean shouldStop()
    {
        return terminationCriterion.shouldStop(context);
    }

    protected void configureForceModels()
    {
        forceApplier.onNodes(forceModels);
        forceApplier.onEvent(forceModel);
        forceApplier.onGraph(displacementModel);
        forceApplier.onDone();
    }

    protected void notifyBeforeLayout(LayoutGraph graph)
    {
        boolean debugFlag = ForceLayout.debugFlag;
        int i = 0;
        do
        {
            if(i >= layoutListeners.size())
                break;
            LayoutPhase layoutPhase = (LayoutPhase)layoutListeners.get(i);
            layoutPhase.beforeLayout(graph);
            i++;
            if(debugFlag)
                break;
        } while(true);
    }

    protected void notifyAfterLayout(LayoutGraph graph)
    {
        boolean debugFlag = ForceLayout.debugFlag;
        int i = 0;
        do
        {
            if(i >= layoutListeners.size())
                break;
            LayoutPhase layoutPhase = (LayoutPhase)layoutListeners.get(i);
            layoutPhase.afterLayout(graph);
            i++;
            if(debugFlag)
                break;
        } while(true);
    }

    /**
     * Listeners run before the id map is read, so a map a listener installs is the one that gets
     * wrapped.
     */
    protected void prepareGraph(LayoutGraph graph)
    {
        notifyBeforeLayout(graph);
        layoutDataMap = graph.getDataMap(GroupingKeys.nodeIdKey);
        if(layoutDataMap != null)
            graph.addDataMap(GroupingKeys.nodeIdKey, new AbstractDataReader() {

                // Falls back to the key itself where the original map holds no value.
                public Object get(Object key)
                {
                    Object o = layoutDataMap.get(key);
                    return o != null ? o : key;
                }

            });
        if(centerGraph)
            EdgeRouteUtils.resetEdges(graph);
    }

    public LayoutContext getContext()
    {
        return context;
    }

    LayoutContext getCurrentContext()
    {
        return context;
    }

    void setContext(LayoutContext context)
    {
        this.context = context;
    }

    protected void finishState()
    {
        state.centerLabels();
    }

    /**
     * Subclasses can supply their own ForceLayout here; it is called after prepareGraph and before
     * the context exists.
     */
    public ForceLayout createLayoutData(LayoutGraph graph)
    {
        return new ForceLayout(graph);
    }

    protected void runInitialProcessors()
    {
        boolean debugFlag = ForceLayout.debugFlag;
        int i = 0;
        do
        {
            if(i >= initialProcessors.size())
                break;
            LabelPass pass = (LabelPass)initialProcessors.get(i);
            pass.process(context, state);
            i++;
            if(debugFlag)
                break;
        } while(true);
    }

    /**
     * randomized is passed as setSeed and useSeed as independantSecondaryTracker, so by default
     * the random source is fixed-seeded and both trackers share one runner.
     */
    protected LayoutContext createContext()
    {
        return new LayoutContext(state, this, randomized, useSeed);
    }

    public double getMinimumDistance()
    {
        return minimumDistance;
    }

    public void setMinimumDistance(double minimumDistance)
    {
        this.minimumDistance = minimumDistance;
    }

    public double getMaximumDistance()
    {
        return maximumDistance;
    }

    public void setMaximumDistance(double maximumDistance)
    {
        this.maximumDistance = maximumDistance;
    }

    public boolean getRandomized()
    {
        return randomized;
    }

    public void setRandomized(boolean x)
    {
        randomized = x;
    }

    public void addForceModel(ForceModel forceModel)
    {
        forceModels.add(forceModel);
    }

    /**
     * The unmodifiable list is a read-only live view, so later additions show up in it.
     */
    public List getForceModels()
    {
        return Collections.unmodifiableList(forceModels);
    }

    public void removeForceModel(ForceModel forceModel)
    {
        // This and the other remove methods drop only the first equal entry and ignore missing
        // ones; an entry added twice stays once.
        int i = forceModels.indexOf(forceModel);
        if(i < 0)
            return;
        forceModels.remove(i);
    }

    public void addPostProcessor(LabelPass labelPass)
    {
        postProcessors.add(labelPass);
    }

    public void removePostProcessor(LabelPass labelPass)
    {
        int i = postProcessors.indexOf(labelPass);
        if(i < 0)
            return;
        postProcessors.remove(i);
    }

    public List getPostProcessors()
    {
        return Collections.unmodifiableList(postProcessors);
    }

    public void addFinalProcessor(LabelPass labelPass)
    {
        finalProcessors.add(labelPass);
    }

    public void removeFinalProcessor(LabelPass labelPass)
    {
        int i = finalProcessors.indexOf(labelPass);
        if(i < 0)
            return;
        finalProcessors.remove(i);
    }

    public List getFinalProcessors()
    {
        return Collections.unmodifiableList(finalProcessors);
    }

    public void addStepProcessor(LabelPass labelPass)
    {
        stepProcessors.add(labelPass);
    }

    public void removeStepProcessor(LabelPass labelPass)
    {
        int i = stepProcessors.indexOf(labelPass);
        if(i < 0)
            return;
        stepProcessors.remove(i);
    }

    public List getStepProcessors()
    {
        return Collections.unmodifiableList(stepProcessors);
    }

    /**
     * Set when the iteration loop starts and cleared at the end of finish.
     */
    public boolean getRunning()
    {
        return running;
    }

    /**
     * This getter and getLayoutState return null before the first initialize and after finish.
     */
    public ForceContext getLayoutData()
    {
        return state;
    }

    public ForceLayout getLayoutState()
    {
        return state;
    }

    ActionHandler getDisplacementModel()
    {
        return displacementModel;
    }

    void setDisplacementModel(ActionHandler x)
    {
        displacementModel = x;
    }

    public StopCriterion getTerminationCriterion()
    {
        return terminationCriterion;
    }

    public void setTerminationCriterion(StopCriterion x)
    {
        terminationCriterion = x;
    }

    LayoutListener getForceApplier()
    {
        return forceApplier;
    }

    void setForceApplier(LayoutListener x)
    {
        forceApplier = x;
    }

    MagnitudeCalculator getForceModel()
    {
        return forceModel;
    }

    void setForceModel(MagnitudeCalculator x)
    {
        forceModel = x;
    }

    public void addInitialProcessor(LabelPass labelPass)
    {
        initialProcessors.add(labelPass);
    }

    public void removeInitialProcessor(LabelPass labelPass)
    {
        int i = initialProcessors.indexOf(labelPass);
        if(i < 0)
            return;
        initialProcessors.remove(i);
    }

    public void addListener(LayoutPhase listener)
    {
        layoutListeners.add(listener);
    }

    public void removeListener(LayoutPhase listener)
    {
        int i = layoutListeners.indexOf(listener);
        if(i < 0)
            return;
        layoutListeners.remove(i);
    }

}
