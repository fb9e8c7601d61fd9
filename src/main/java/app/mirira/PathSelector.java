package app.mirira;

import java.util.ArrayList;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeList;
import y.layout.embedding.NodeSelector;

/**
 * Node selection in which pending incoming edges of type 1 hold a node back until their sources
 * are processed.
 */
public class PathSelector extends NodeSelector
{
    protected DataMap edgeTypes;

    /** number of incoming edges of type 1 of a node */
    protected int[] incomingCounts;

    /**
     * Initialization method to set graph and other data.
     * @param g the graph
     */
    public void initialize(Graph g)
    {   super.initialize(g);
        // Indexed by node index and sized here, so the node count must not grow after initialize.
        incomingCounts = new int[g.nodeCount()];

    }

    public void setEdgeTypes(DataMap map)
    {   edgeTypes = map;
    }

    /**
     * setEdgeTypes must be called before this runs. Counts are rebuilt from scratch on each call.
     */
    protected void countIncoming()
    {   boolean aborted = PortAssigner.aborted;
        super.countIncoming();

        //for all nodes
        //reset the incoming count
        for(int i = 0; i < graph.numberOfNodes(); ++i)
        { incomingCounts[i] = 0;

            if (aborted)
            { break;
            }
        }

        //for all edges of type 1 count the incoming edge of the target
        for(EdgeCursor c = graph.edges(); c.ok(); c.next())
        {
            Edge e = c.edge();

            if (edgeTypes.getInt(e) == 1)
            {   ++incomingCounts[e.target().index()];
            }

            if (aborted)
            { break;
            }

        }
    }

    /**
     * Selects the candidates without pending incoming edges of type 1
     * that have the lowest level.
     * @param candidateList the nodes to select from
     * @param targetList receives the selected nodes
     */
    protected void selectCandidates(ArrayList candidateList, ArrayList targetList)
    {   boolean aborted = PortAssigner.aborted;
        // Keeps the lowest level among candidates with no pending type-1 edges, and keeps all
        // ties. Example: A at level 3, B at level 1, C at level 1 with one pending edge, and D at
        // level 1 give B and D. If none qualify, targetList stays empty.
        targetList.clear();

        int level = Integer.MAX_VALUE;

        for(int i = 0; i < candidateList.size(); ++i)
        {   Node n = (Node) candidateList.get(i);
          int nlvl = levels[n.index()];

          //consider only nodes without incoming edges
          if (incomingCounts[n.index()] <= 0)
          {   //set lvl and targetnodelist
              if (nlvl < level)
              {   level = nlvl;
                targetList.clear();
              }

              //collect all nodes with lvl
              if (nlvl == level)
              {   targetList.add(n);
              }
          }

          if (aborted)
          { break;
          }
        }
    }

    /**
     * This method is called whenever a node of the lowest level is chosen.
     * @param candidates the list the chosen node is removed from
     * @param visited the selectable nodes
     * @param margin receives the neighbors of the chosen node that are not yet processed
     * @param nodesToRemove receives the chosen node
     */
    public void processNode(ArrayList candidates, ArrayList visited, ArrayList margin, NodeList nodesToRemove)
    {   boolean aborted = PortAssigner.aborted;

        //select the node to process
        Node charge;

        // visited must not be empty.
        if (customSelection)
        {   charge = selectNode(visited);
        }
        else
        {   charge = (Node) visited.get(0);
        }

        //remove charge node from the candidate list
        int idx = candidates.indexOf(charge);


        if (idx >= 0)
        {   candidates.remove(idx);
        }

        nodesToRemove.add(charge);
        // margin holds only the neighbors found in this call.
        margin.clear();

        //mark charge as processed
        processed[charge.index()] = true;

        // A neighbor reached by several out-edges has its count and level lowered, and is added to
        // margin, once per edge.
        for(EdgeCursor ce = charge.outEdges(); ce.ok(); ce.next())
        {   Edge e = ce.edge();

            Node node = e.opposite(charge);
            if (!processed[node.index()])
            {   //one incoming edge of type 1 is done
              if (edgeTypes.getInt(e) == 1)
                { --incomingCounts[node.index()];
                }

              //restrict the selection to the breadth-first requirement
              --levels[node.index()];

              //collect the neighbor nodes of charge if not yet visited
              margin.add(node);
            }

            if (aborted)
            { break;
            }
        }
    }

}
