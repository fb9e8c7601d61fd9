package app.layout.force;

import java.util.ArrayList;
import java.util.List;

import app.cursor.AbstractDataWriter;
import app.geometry.Point2;
import app.layout.LayoutGraph;
import app.layout.force.ForceLayout.EdgeState;
import app.layout.force.ForceLayout.NodeState;
import app.layout2.LayoutController;
import y.graph.DataWriter;
import y.graph.Edge;
import y.graph.Node;

/**
 * The threaded, interactive organic layouter. It runs the passes of {@link OrganicLayouter2}
 * either in one go ({@link #doLayout}) or step by step ({@link #startLayout}), can be paused and
 * resumed from another thread, and runs the tasks queued through its {@link Editor} on the layout
 * thread before each pass, so only that thread touches the layout state.
 */
public class EdgeInfo extends OrganicLayouter2
{
    private final Editor editor = new Editor();
    private final List tasks = new ArrayList();
    private DataAdapter adapter = new OrganicDataAdapter();
    private volatile boolean paused;
    private volatile boolean started;
    private volatile boolean background;
    private long count;
    private int iteration;
    private long stepDeadline = Long.MAX_VALUE;
    private long endTime;
    private double speed;
    private double threshold = 1;
    private double tolerance;

    public EdgeInfo(boolean defaultInitialization)
    {
        super(defaultInitialization);
    }

    /**
     * Makes the criterion the termination criterion. A {@link DampingSchedule} also gives the seed
     * of the random source and counts the iterations.
     */
    public void addStage(StopCriterion criterion)
    {
        setTerminationCriterion(criterion);
    }

    void setAdapter(DataAdapter adapter)
    {
        this.adapter = adapter;
    }

    /** Drops queued tasks and the pass count, so the next graph starts afresh. */
    public void reset()
    {
        clear();
        count = 0;
        iteration = 0;
        resume();
    }

    /** Drops the tasks queued and not yet run. */
    public void clear()
    {
        synchronized(tasks)
        {
            tasks.clear();
        }
    }

    public void doLayout(LayoutGraph graph)
    {
        try
        {
            super.doLayout(graph);
        }
        finally
        {
            started = false;
            background = false;
        }
    }

    protected void initialize(LayoutGraph graph)
    {
        started = true;
        count = 0;
        iteration = 0;
        super.initialize(graph);
    }

    protected void finish(LayoutGraph graph)
    {
        runTasks();
        endTime = System.currentTimeMillis();
        super.finish(graph);
        started = false;
    }

    protected LayoutContext createContext()
    {
        LayoutContext context = super.createContext();
        if(getTerminationCriterion() instanceof DampingSchedule
                && ((DampingSchedule)getTerminationCriterion()).getSeed() != null)
            context.getRandom().setSeed(((DampingSchedule)getTerminationCriterion()).getSeed().longValue());
        return context;
    }

    /**
     * Runs the queued tasks, waits while paused, then stops on the termination criterion, at the
     * end of a step run, or when the score reaches the threshold. In background mode with a
     * speed above 0, passes are spaced to that many per second.
     */
    protected boolean shouldStop()
    {
        runTasks();
        synchronized(this)
        {
            try
            {
                while(paused)
                    wait();
            }
            catch(InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return true;
            }
        }
        if(super.shouldStop() || System.currentTimeMillis() >= stepDeadline || getScore() >= threshold)
            return true;
        count++;
        if(background && speed > 0)
        {
            try
            {
                Thread.sleep((long)(1000 / speed));
            }
            catch(InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return true;
            }
        }
        return false;
    }

    private void runTasks()
    {
        Object[] queued;
        synchronized(tasks)
        {
            queued = tasks.toArray();
            tasks.clear();
        }
        for(int i = 0; i < queued.length; i++)
            ((Runnable)queued[i]).run();
    }

    /**
     * Prepares the graph and returns a handle that runs passes for a given time and finishes the
     * layout.
     */
    public LayoutController.LayoutListener startLayout(final LayoutGraph graph)
    {
        initialize(graph);
        return new LayoutController.LayoutListener() {
            public void onProgress(long millis)
            {
                if(getLayoutState() == null)
                    return;
                stepDeadline = System.currentTimeMillis() + millis;
                try
                {
                    iteration = performIterations(iteration);
                }
                finally
                {
                    stepDeadline = Long.MAX_VALUE;
                }
            }

            public void onFinished()
            {
                if(getLayoutState() != null)
                    finish(graph);
            }
        };
    }

    /** Queues a task to run on the layout thread before the next pass. */
    public void schedule(Runnable task)
    {
        synchronized(tasks)
        {
            tasks.add(task);
        }
    }

    /** Whether layout data exists, that is between the start and the end of a layout. */
    public boolean isReady()
    {
        return getLayoutState() != null;
    }

    public boolean isFinished()
    {
        return !started;
    }

    public void setStarted(boolean started)
    {
        this.started = started;
    }

    public void setBackground(boolean background)
    {
        this.background = background;
    }

    public synchronized void pause()
    {
        paused = true;
    }

    public synchronized void resume()
    {
        paused = false;
        notifyAll();
    }

    public boolean isPaused()
    {
        return paused;
    }

    /** The time since the current layout started, or the length of the last one. */
    public long getElapsedTime()
    {
        LayoutContext context = getContext();
        if(context == null)
            return 0;
        return started ? context.getElapsedTime() : endTime - context.getStartTime();
    }

    /** The progress ratio of the last pass, from 0 to 1 (1 once the criterion stops). */
    public double getScore()
    {
        LayoutContext context = getContext();
        return context == null ? 0 : context.getTemperature();
    }

    /** The passes per second in background mode, or 0 for no limit. */
    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    /** The score at which a layout stops. */
    public void setThreshold(double threshold)
    {
        this.threshold = threshold;
    }

    /** Editor moves no longer than this are ignored. */
    public void setTolerance(double tolerance)
    {
        this.tolerance = tolerance;
    }

    /** The number of passes of the current or last layout. */
    public long getCount()
    {
        return count;
    }

    /** The node state for a node object, or null outside a layout or for an unknown object. */
    public NodeContext getNodeContext(Object node)
    {
        ForceLayout state = getLayoutState();
        return state == null ? null : adapter.getNodeData(state, node);
    }

    /** The center of the node in the layout, or null when it has no state. */
    public Point2 getNodePosition(Object node)
    {
        NodeContext context = getNodeContext(node);
        return context == null ? null : new Point2(context.getCenterX(), context.getCenterY());
    }

    /** Writes node temperatures: setDouble gives the node's state that temperature. */
    public DataWriter getNodeWeights()
    {
        return new AbstractDataWriter() {
            public void setDoubleValue(Object node, double value)
            {
                NodeContext context = getNodeContext(node);
                if(context != null)
                    ((NodeState)context).setMass(value);
            }
        };
    }

    public Editor getEditor()
    {
        return editor;
    }

    /**
     * Changes the layout through tasks that run on the layout thread before the next pass. Moves
     * are relative, the set methods give absolute values.
     */
    public class Editor
    {
        public void queue(Runnable task)
        {
            schedule(task);
        }

        public void setEdgeBend(final Edge edge, final double coeff)
        {
            queue(new Runnable() {
                public void run()
                {
                    ForceLayout state = getLayoutState();
                    EdgeState es = state == null ? null : adapter.getEdgeData(state, edge);
                    if(es != null)
                        es.setStiffness(coeff);
                }
            });
        }

        public void moveNode(final Node node, final double dx, final double dy)
        {
            if(Math.abs(dx) <= tolerance && Math.abs(dy) <= tolerance)
                return;
            queue(new Runnable() {
                public void run()
                {
                    NodeState ns = (NodeState)getNodeContext(node);
                    if(ns != null)
                        ns.moveTo(ns.getCenterX() + dx, ns.getCenterY() + dy, ns.getPosition().getZ());
                }
            });
        }

        public void moveNodeX(Node node, double dx)
        {
            moveNode(node, dx, 0);
        }

        public void setNodeX(final Node node, final double x)
        {
            queue(new Runnable() {
                public void run()
                {
                    NodeState ns = (NodeState)getNodeContext(node);
                    if(ns != null)
                        ns.moveAlongX(x);
                }
            });
        }

        public void setNodeY(final Node node, final double y)
        {
            queue(new Runnable() {
                public void run()
                {
                    NodeState ns = (NodeState)getNodeContext(node);
                    if(ns != null)
                        ns.moveAlongY(y);
                }
            });
        }

        /** Sets the node's extent in x. */
        public void setNodeBendX(final Node node, final double width)
        {
            queue(new Runnable() {
                public void run()
                {
                    NodeState ns = (NodeState)getNodeContext(node);
                    if(ns != null)
                        ns.setSize(width, ns.getHeight());
                }
            });
        }

        /** Sets the node's extent in y. */
        public void setNodeBendY(final Node node, final double height)
        {
            queue(new Runnable() {
                public void run()
                {
                    NodeState ns = (NodeState)getNodeContext(node);
                    if(ns != null)
                        ns.setSize(ns.getWidth(), height);
                }
            });
        }
    }
}
