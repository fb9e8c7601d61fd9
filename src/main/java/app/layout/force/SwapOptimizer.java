/*
 * Runs one pass of force updates, node by node. onState splits the shared node array into windows.
 * For each window, the movable nodes run as tasks that reset their velocity and rebuild it from
 * the force models. The results are then applied one node at a time, and the nodes are reordered
 * before the next window starts. The array, the window size and the step count it was built for
 * persist between calls until onDone clears them.
 */
package app.layout.force;

import app.cursor.SeededRandom;
import app.cursor.TaskRunner;
import java.util.ArrayList;
import java.util.Iterator;
import y.graph.Node;

// Processes the nodes window by window, running the force calculators for each
// window as tasks and reordering the nodes between windows.
class SwapOptimizer extends AbstractStage2 {

    /**
     * A node is swapped forward when its temperature exceeds the layout's getAverageTemperature() times (2 −
     * threshold). A threshold of 0.25 gives 1.75 times.
     */
    private double threshold = 0.25D;
    /**
     * The step count at which the node array was loaded. onDone sets it to -1 so that the next
     * onState reloads.
     */
    private int cachedVersion;
    private Node[] nodes;
    private int windowSize;
    /**
     * Chooses between two reorderings: temperature-driven swaps plus random swaps beyond the
     * window, or swaps by nextInt.
     */
    private boolean randomized;
    /**
     * Forwards every call to the wrapped context except getRandom, which returns its own generator
     * seeded by one draw from the wrapped one. Each construction therefore uses up a value from
     * the shared generator.
     */
    static class DelegatingContext extends LayoutContext {

        private final LayoutContext delegate;
        private SeededRandom random2;

        DelegatingContext(LayoutContext delegatingContext) {
            delegate = delegatingContext;
            random2 = new SeededRandom(delegatingContext.getRandom().nextInt());
        }

        OrganicLayouter2 getLayouter() {
            return delegate.getLayouter();
        }

        public long getStartTime() {
            return delegate.getStartTime();
        }

        public double getTemperature() {
            return delegate.getTemperature();
        }

        void setTemperature(double d) {
            delegate.setTemperature(d);
        }

        public ForceContext getLayoutData() {
            return delegate.getLayoutData();
        }

        void setLayoutData(ForceLayout forcelayout) {
            delegate.setLayoutData(forcelayout);
        }

        public int getIteration() {
            return delegate.getIteration();
        }

        void setIteration(int i) {
            delegate.setIteration(i);
        }

        public SeededRandom getRandom() {
            return random2;
        }

        public long getElapsedTime() {
            return delegate.getElapsedTime();
        }

        ForceLayout getLayoutDataRaw() {
            return delegate.getLayoutDataRaw();
        }

        public double getMaximumDistance() {
            return delegate.getMaximumDistance();
        }

        public double getMinimumDistance() {
            return delegate.getMinimumDistance();
        }

        TaskRunner getPrimaryTracker() {
            return delegate.getPrimaryTracker();
        }

        TaskRunner getSecondaryTracker() {
            return delegate.getSecondaryTracker();
        }

        void releaseTrackers() {
            delegate.releaseTrackers();
        }

    }

    /**
     * Each task gets a fresh DelegatingContext, so tasks draw random numbers without sharing a
     * generator.
     */
    class NodeTask implements Runnable {

        private ForceLayout.NodeState node;
        private LayoutContext context;

        NodeTask(ForceLayout.NodeState nodestate, LayoutContext layoutcontext) {
            node = nodestate;
            DelegatingContext layoutcontext1 = new DelegatingContext(layoutcontext);
            context = layoutcontext1;
        }

        public ForceLayout.NodeState getNode() {
            return node;
        }

        public void run() {
            applyForceCalculators(node, context);
        }
    }
    /**
     * Reused by updateNode, which runs after the runner returns and handles one node at a time.
     */
    private MutablePoint forceBuffer = new Point3F();

    SwapOptimizer() {
        this(false);
    }

    SwapOptimizer(boolean flag) {
        randomized = flag;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double d) {
        threshold = d;
    }

    public boolean isRandomized() {
        return randomized;
    }

    public void setRandomized(boolean flag) {
        randomized = flag;
    }


    public void onDone() {
        nodes = null;
        cachedVersion = -1;
    }


    public void onState(LayoutContext layoutcontext) {
        boolean booleandebug = ForceLayout.debugFlag;
        ForceLayout forcelayout = layoutcontext.getLayoutDataRaw();
        // The node array is rebuilt when first needed or when getStepCount() changes.
        if(nodes == null || cachedVersion != forcelayout.getStepCount()) {
            nodes = loadNodes(forcelayout);
        }
        ArrayList arraylist = new ArrayList(nodes.length);
        // Windows advance by windowSize, and the last window is cut at the end of the array: 10
        // nodes give size 4 and windows 0–3, 4–7 and 8–9.
        for (int j = 0; j < nodes.length; j += windowSize) {
			arraylist.clear();
			int k = Math.min(j+windowSize-1, nodes.length-1); // last index of this window
			for (int i1 = j; i1 <= k; i1 = i1 + 1) {
				ForceLayout.NodeState nodestate = forcelayout.getNodeState(nodes[i1]);
				double temperature = nodestate.getDistance();
				// A value above 1 leaves the node untouched. Exactly 1 resets its velocity and
				// recomputes its mass without a task. Anything lower gets a task.
				if (temperature > 1.0D) {
					// skipped
				} else if (temperature == 1.0D) {
					nodestate.resetVelocity();
					nodestate.setMass(context.computeMagnitude(nodestate, layoutcontext));
				} else {
					arraylist.add(new NodeTask(nodestate, layoutcontext));
				}
				if (booleandebug) {
					break;
				}
			}
			// Fewer than 10 tasks go to the primary runner, and larger batches to the secondary
			// one.
			TaskRunner taskrunner = arraylist.size() < 10 ? layoutcontext.getPrimaryTracker() : layoutcontext.getSecondaryTracker();
			taskrunner.runAll(arraylist);
			Iterator iterator = arraylist.iterator();
			while (iterator.hasNext()) {
				NodeTask nodetask = (NodeTask) iterator.next();
				// Results are applied after runAll returns, in the order the tasks were listed.
				updateNode(nodetask.getNode(), layoutcontext);
				if (booleandebug) {
					break;
				}
			}
			// Reordering can move nodes into positions that later windows have not reached, which
			// changes what those windows process in this pass.
			shuffleRange(j, k, layoutcontext);
			if (booleandebug) {
				break;
			}
        }
    }


    /**
     * In randomized mode, a hot node trades places with the node one window length ahead, wrapping
     * at the end, so in window 0–3 index 2 swaps with 6. Then, when there are more than 2 nodes,
     * random pairs drawn from the windowSize indices after the window are swapped. Otherwise each
     * window position is swapped with an index drawn by nextInt(j1 + 1).
     */
    private void shuffleRange(int i, int j, LayoutContext context) {
        boolean debug = ForceLayout.debugFlag;
        ForceContext data = context.getLayoutData();
        double temperature = data.getAverageTemperature();

        if (randomized) {
			int k = (j - i) + 1;
			for (int l = i; l <= j; l++) {
				Node node = nodes[l];
				double temperature2 = data.wrapNode(node).getTemperature();
				if(temperature2 > temperature * (2.0D - threshold)) {
					swapNodes(l, (l + k) % nodes.length);
				}
				if(debug) {
					break;
				}
			}
			if (nodes.length > 2) {
				for (int i1 = i; i1 <= j; i1++) {
					if(context.getRandom().nextInRange(0, 2) == 1) {
						swapNodes(context.getRandom().nextInRange(j + 1, j + windowSize) % nodes.length,
								context.getRandom().nextInRange(j + 1, j + windowSize) % nodes.length);
					}
					if (debug) {
						break;
					}
				}
			}
        } else {
			for (int j1 = i; j1 <= j; j1++) {
				swapNodes(j1, context.getRandom().nextInt(j1 + 1));
				if(debug) {
					break;
				}
			}
        }
    }

    /**
     * Clears the velocity and then adds each model's result in items order. The scratch point is
     * cleared before each model, so no model sees another's output. The two empty hooks bracket
     * each model call for subclasses.
     */
    protected void applyForceCalculators(ForceLayout.NodeState nodestate, LayoutContext layoutcontext) {
        boolean debug = ForceLayout.debugFlag;
        nodestate.resetVelocity();
        MutablePoint mypoint = new Point3F();
        for (int i = 0; i < items.size(); i++) {
            ForceModel model = (ForceModel) items.get(i);
            mypoint.clear();
            onNodeStart(nodestate);
            nodestate.addVelocity(model.computeForce(nodestate, layoutcontext, mypoint));
            onCalculatorDone(model);
            if (debug) {
                break;
            }
        }
    }

    /**
     * Mass comes from the stage's context field, not from the parameter, which is only passed on.
     * The buffer is cleared so that owner.apply starts from zero.
     */
    private void updateNode(ForceLayout.NodeState nodestate, LayoutContext context) {
		nodestate.setMass(this.context.computeMagnitude(nodestate, context));
        forceBuffer.clear();
        owner.apply(nodestate, context, forceBuffer);
    }

	private Node[] loadNodes(ForceLayout forceLayout) {
        cachedVersion = forceLayout.getStepCount();
        // The +1 keeps the window size at least 1 for 0 to 2 nodes, so the window loop always
        // advances.
        windowSize = forceLayout.getGraph().nodeCount()/3 + 1;
        return forceLayout.getGraph().getNodeArray();
    }

    protected void onNodeStart(ForceLayout.NodeState nodestate) {
    }

    protected void onCalculatorDone(ForceModel forcemodel) {
    }

    private void swapNodes(int i, int j) {
        // Equal indices, which the random draws can produce, leave the array unchanged.
        if(i == j) {
            return;
        } else {
            Node node = nodes[j];
            nodes[j] = nodes[i];
            nodes[i] = node;
            return;
        }
    }

}
