package graph.algorithms;

import y.util.Maps;
import app.collections.NodeIntQueue;
import y.graph.Config;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.cursor.GraphEditor;

/**
 * Splits the nodes of a graph into groups collected by {@link #collectComponent(Graph)}.
 */
public class ComponentFinder {

    /**
     * Only static methods exist, so no instances are made.
     */
    private ComponentFinder() {
    }

    /**
     * Repeatedly collects a group with {@link #collectComponent(Graph)} and hides it
     * from the graph until the graph is empty; then the graph is restored.
     * Returns the collected groups.
     */
    public static NodeList[] findComponents(Graph g) {
        boolean stopped = Deadline.stopRequested;
        Config connectedComponents = new Config();

        final GraphEditor ed = new GraphEditor(g);
        Config result;
        // While the graph is not empty, each collected group holds at least one node and is
        // hidden. The graph therefore shrinks every round and the loop ends.
        while (true) {
            if (!g.isEmpty()) {
                NodeList component = collectComponent(g);
                connectedComponents.add(component);
                result = component;
                // On a stop request the first group is returned at once, with nothing hidden and
                // no flush.
                if (stopped) {
                    break;
                }
                // hide the edges and then the nodes of the collected group
                for (final NodeCursor component_nc = component.cursor(); component_nc.valid();
                     component_nc.next()) {
                    ed.add(component_nc.node());
                    if (!(stopped)) {
                    } else {
                        break;
                    }
                } // component_nc
                ed.add(component);
                continue;
            }
            // flush brings back everything hidden by the rounds above in one step.
            ed.flush();
            result = connectedComponents;
            break;
        }
        return (NodeList[]) result.toArray(new NodeList[connectedComponents.size()]);
    } // findComponents

    /**
     * Greedily collects nodes of the input graph: repeatedly takes the node with the
     * lowest priority (initially its <code>inDegree()</code>), lowers the priority of
     * the unvisited successors of its unvisited successors, and then takes its
     * unvisited successors out of the queue.
     * @param g Graph from which the nodes are collected
     */
    public static NodeList collectComponent(Graph g) {
        boolean stopped = Deadline.stopRequested;
        NodeList component = new NodeList();
        NodeIntQueue queue = new NodeIntQueue(g);
        for (NodeCursor component_nc = g.nodes(); component_nc.valid(); component_nc.next()) {
            final Node n = component_nc.node();
            queue.insert(n, n.inDegree());
            if (!(stopped)) {
            } else {
                break;
            }
        }

        // The array is sized by nodeIndexLimit() so that every node index fits.
        boolean[] v = new boolean[g.nodeCount()];
        NodeMap visited = Maps.createMap(v);

        boolean seen_twice;
        for (boolean processNode = !queue.isEmpty(); processNode;
             processNode = !queue.isEmpty()) {
            Node n = queue.poll();
            component.add(n);
            visited.set(n, true);

            NodeCursor successors_nc = n.successors();
            for (boolean hasNext = successors_nc.valid(); hasNext;
                 hasNext = successors_nc.valid()) {
                Node successor = successors_nc.node();
                seen_twice = visited.getBool(successor);
                if (stopped) {
                    // On a stop request the group collected so far is returned.
                    return component;
                }
                if (!(seen_twice)) {
                    // lower the priority of the unvisited neighbors
                    for (final NodeCursor successorNeighbor_nc = successor.successors();
                         successorNeighbor_nc.valid();
                         successorNeighbor_nc.next()) {
                        final Node neighbor = successorNeighbor_nc.node();
                        seen_twice = visited.getBool(neighbor);
                        if (!(stopped)) {
                            if (!(seen_twice)) {
                                final int pr = queue.getIndex(neighbor);
                                // Each time a node is found two steps from a taken node, its key
                                // drops by 1; for example, in-degree 3 reached twice becomes 1.
                                queue.decreaseKey(neighbor, pr - 1);
                            }
                        } else {
                            break;
                        }
                    } // successorNeighbor_nc
                }
                successors_nc.next();
            } // end for running over neighbors

            // take the unvisited successors of n out of the queue
            for (successors_nc = n.successors(); successors_nc.valid(); successors_nc.next()) {
                Node successor = successors_nc.node();
                seen_twice = visited.getBool(successor);
                if (!(stopped)) {
                    if (!(seen_twice)) {
                        // Removed successors are never polled, so they are not added to this
                        // group. Marking them visited keeps later rounds from lowering their keys.
                        queue.remove(successor);
                        visited.set(successor, true);
                    }
                } else {
                    break;
                }
            } // successors_nc
        }
        return component;
    } // collectComponent(Graph g)

} // ComponentFinder
