/*
 * Derives each node's mass from its temperature, damped by a factor chosen per connected
 * component. apply hooks three passes into the layouter: before iterating, CoolDownFactorUpdater
 * stores one factor per node in a node map registered under COOL_DOWN_FACTOR_KEY; on every step
 * CoolDownApplier sets each node's mass from that factor; after the run an anonymous pass disposes
 * the map. When coolDownFactor is 0 no map is made, and the other two passes find none and do
 * nothing.
 */
package app.layout.force;

import app.layout.LayoutGraph;
import app.layout.force.ForceLayout.NodeState;
import graph.algorithms.Connectivity;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

public class CoolDownCalculator extends AbstractStage
{
	
    /**
     * Key of the node map that links the three passes; the updater creates it and the final pass
     * disposes it.
     */
    public static final Object COOL_DOWN_FACTOR_KEY = "CoolDownCalculator.DP_KEY_COOL_DOWN_FACTOR";
    private double coolDownFactor;
    
    public CoolDownCalculator(double coolDownFactor)
    {
        this.coolDownFactor = coolDownFactor;
    }

    public void apply(OrganicLayouter2 layouter)
    {
        super.apply(layouter);
        layouter.addInitialProcessor(new CoolDownFactorUpdater());
        layouter.addStepProcessor(new CoolDownApplier());
        // Frees the node map after the run so it does not outlive it; the cast holds because the
        // updater made the map with createNodeMap.
        layouter.addFinalProcessor(new LabelPass() {

            public void process(LayoutContext context, ForceLayout layoutData)
            {
                LayoutGraph graph = layoutData.getGraph();
                DataMap map = graph.getDataMap(CoolDownCalculator.COOL_DOWN_FACTOR_KEY);
                if(map == null)
                    return;
                graph.disposeNodeMap((NodeMap)map);
            }

        });
    }

    public double getCoolDownFactor()
    {
        return coolDownFactor;
    }

    /**
     * The updater reads this field when it runs, not when apply is called, so a change before
     * layout still takes effect, and 0 switches the whole mechanism off.
     */
    public void setCoolDownFactor(double coolDownFactor)
    {
        this.coolDownFactor = coolDownFactor;
    }

    static class CoolDownApplier
        implements LabelPass
    {

        public void process(LayoutContext context, ForceLayout layoutData)
        {
            boolean debugFlag = ForceLayout.debugFlag;
            LayoutGraph g = layoutData.getGraph();
            DataMap map = g.getDataMap(COOL_DOWN_FACTOR_KEY);
            if(map == null)
                return;
            NodeCursor nc = g.nodes();
            do
            {
                if(!nc.ok())
                    break;
                Node n = nc.node();
                NodeState nstate = layoutData.getNodeState(n);
                // Mass is the temperature reduced by the node's factor: temperature 2.0 with
                // factor 0.025 gives 1.95.
                nstate.setMass(nstate.getTemperature() * (1.0D - map.getDouble(n)));
                nc.next();
                if(debugFlag)
                    break;
            } while(true);
        }

        CoolDownApplier()
        {
        }
    }

    class CoolDownFactorUpdater
        implements LabelPass
    {

        /**
         * Takes ratio divided by the component's node count, but never below coolDownFactor, and
         * uses coolDownFactor outright above 32 nodes. With ratio 0.1 and coolDownFactor 0.02, 4
         * nodes give 0.025, 10 nodes give 0.02 and 40 nodes give 0.02. Each call also prints the
         * chosen factor to standard output.
         */
        double computeFactor(int componentCount)
        {
            double factor = ratio / (double)componentCount;
            if(factor < coolDownFactor || componentCount > 32)
                factor = coolDownFactor;
            System.out.println((new StringBuffer()).append("returning factor ").append(factor).toString());
            return factor;
        }

        public void process(LayoutContext context, ForceLayout layoutData)
        {
            boolean debugFlag = ForceLayout.debugFlag;
            if(coolDownFactor == 0.0D)
                return;
            LayoutGraph g = layoutData.getGraph();
            NodeMap map = g.createNodeMap();
            g.addDataMap(COOL_DOWN_FACTOR_KEY, map);
            // Connected components split the nodes, so each node receives one factor.
            NodeList components[] = Connectivity.connectedComponents(g);
            int i = 0;
            do
            {
                if(i >= components.length)
                    break;
                NodeList component = components[i];
                for(NodeCursor nc = component.cursor(); nc.ok();)
                {
                    Node n = nc.node();
                    // The factor depends only on component size, so every node of a component gets
                    // the same value, recomputed per node.
                    map.setDouble(n, computeFactor(component.size()));
                    nc.next();
                    if(debugFlag)
                        return;
                }
                i++;
                if(debugFlag)
                    break;
            } while(true);
        }

        /**
         * Numerator of the per-component factor.
         */
        private double ratio = 0.10000000000000001D;

        CoolDownFactorUpdater()
        {
        }
    }

}
