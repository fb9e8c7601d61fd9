package app.layout.label;

import java.util.HashMap;
import java.util.Map;

import app.cursor.GraphEditor;
import app.layout.LabelLayouter;
import app.layout.PartitionOrientation;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import y.c.c.b.GroupOrthogonalLayouter;
import y.c.c.b.GroupStyle;
import layout.grouping.GroupingLayouter;
import app.layout.BendSimplifier;
import app.layout.SelfLoopLayouter;
import app.layout.PortConstraintKeys;
import app.layout.LabelBox;
import app.layout.ChainedLayouter;
import app.layout.LayoutKeys;
import app.layout.LabelFlags;
import y.c.c.OrthogonalLayoutEngine;
import y.c.c.d_2;
import y.graph.Config;
import y.graph.Graph;
import y.graph.NodeIterator;
import y.graph.Edge;
import y.graph.NodeMap;
import y.graph.EdgeSet;
import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.util.Maps;
import graph.algorithms.TopologicalSort;

/**
 * Orthogonal layouter that treats the edges marked by the data provider
 * registered under {@link #DIRECTED_EDGE_DPKEY} as directed.
 */
public class DirectedOrthogonalLayouter extends AbstractLayouter {

	/**
	 * Key of the data provider holding the layout information attached to edges
	 */
	public final static Object EDGE_LAYOUT_DESCRIPTOR_DPKEY = OrthogonalLayoutEngine.EDGE_LAYOUT_DESCRIPTOR_KEY;

	/**
	 * Name of a data provider for edge direction in the input graph
	 */
	public final static Object DIRECTED_EDGE_DPKEY = "y.layout.orthogonal.DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY";
	
	private int gridSize;
	private boolean compactMode;

	private boolean jE;
	private boolean layoutLabels;
	private boolean placeEdgeLabels;
	private ChainedLayouter labelTranslator;

	private Map savedLabelFlags;

	private d_2 edgeLayoutDescriptor;
	private boolean jI;
	private boolean jD;

	/**
	 * Creates a new instance and adjusts the inherited settings.
	 */
	public DirectedOrthogonalLayouter() {
		// Default spacing is 20; edge straightening is on, and label layout and edge label placement are off.
		gridSize = 20;
		jE = true;
		layoutLabels = false;
		placeEdgeLabels = false;
		labelTranslator = new LabelLayouter();
		setOrientationLayouterEnabled(false);
		setComponentLayouterEnabled(false);
		ChainedLayouter core = getLayoutStage();
		if (core instanceof GroupingLayouter) {
			((GroupingLayouter) core).setGrouping(false);
		}
		// The inherited partition is replaced by one that leaves the labels out.
		PartitionOrientation partition = new PartitionOrientation();
		partition.setIncludeLabels(false);
		setOrientationLayouter(partition);
	}

	public boolean ea() {
	  return jD;
	}
	
	public void ap(final boolean directed) {
	  this.jD = directed;
	}
	
	/**
	 * Creates the default {@link d_2} data that is assigned to all edges
	 * which don't have
	 * explicit {@link d_2} information assigned.
	 * Subclasses may override.
	 */
	protected d_2 createEdgeLayoutDescriptor() {
		return new d_2();
	}
	
	/**
	 * Returns the {@link d_2} data that is assigned to all edges
	 * that do not have
	 * explicit {@link d_2} information assigned.
	 */
	public d_2 getEdgeLayoutDescriptor() {
		// The default is created lazily through createEdgeLayoutDescriptor() once and then shared by all edges without
		// their own data, until setEdgeLayoutDescriptor replaces it.
		if (edgeLayoutDescriptor == null) {
			edgeLayoutDescriptor = createEdgeLayoutDescriptor();
		}
		return edgeLayoutDescriptor;
	}

	/**
	 * Sets the {@link d_2} data that is assigned to all edges
	 * that do not have
	 * explicit {@link d_2} information assigned.
	 * @param defaultInfo the given layout specs for all edges
	 */
	public void setEdgeLayoutDescriptor(d_2 defaultInfo) {
		// Null is rejected, so getEdgeLayoutDescriptor() never returns null after a call here.
		if (defaultInfo == null) {
			throw new NullPointerException();
		}
		this.edgeLayoutDescriptor = defaultInfo;
	}

	/**
	 * Sets the flag that is handed to the label layout translator as its place-edge-labels setting
	 * and reapplies the label settings.
	 */
	public void setPlaceEdgeLabels(boolean mandatory) {
		// Re-runs setLayoutLabels with the current label flag so the new required flag reaches the translator
		// immediately.
		this.placeEdgeLabels = mandatory;
		setLayoutLabels(layoutLabels);
	}

	/**
	 * Returns the place-edge-labels setting of the registered label layout translator.
	 */
	public boolean isPlaceEdgeLabels() {
		ChainedLayouter current = getLabelLayouter();
		if (current instanceof LabelLayouter) {
			return ((LabelLayouter)current).getPlaceEdgeLabels();
		}
		else if (placeEdgeLabels) {
			throw new IllegalStateException("No LabelLayoutTranslator registered");
		}
		return false;
	}

	public boolean ed() {
		return jI;
	}

	public void an(boolean mandatory) {
		this.jI = mandatory;
	}

	/**
	 * Specifies whether labels are placed automatically.
	 * 
	 * @param layoutLabels
	 *            if true, the label layout translator is registered and label placement is enabled.
	 * 
	 */
	public void setLayoutLabels(boolean layoutLabels) {
		this.layoutLabels = layoutLabels;
		// The translator is registered if either flag is set, so placeEdgeLabels alone still installs it, with
		// edge and node labels disabled.
		if (layoutLabels || placeEdgeLabels) {
			setLabelLayouter(labelTranslator);
			ChainedLayouter current = getLabelLayouter();
			if (current instanceof LabelLayouter) {
				((LabelLayouter)current).setLabelEdges(layoutLabels);
				((LabelLayouter)current).setLabelNodes(layoutLabels);
				((LabelLayouter)current).setPlaceEdgeLabels(placeEdgeLabels);
			}
			setLabelingEnabled(true);
			if (d_2.if_ == 0) {
				return;
			}
		}
		// Reached when neither flag is set, and also whenever d_2.if_ is nonzero.
		setLabelingEnabled(false);
	}

	/**
	 * Returns whether the registered label layout translator handles both edge and node labels.
	 */
	public boolean isLayoutLabels() {
		ChainedLayouter current = getLabelLayouter();
		if (current instanceof LabelLayouter) {
			return ((LabelLayouter)current).getLabelEdges() && ((LabelLayouter)current).getLabelNodes();
		}
		else if (layoutLabels) {
			// Throws only when label layout is enabled; otherwise a missing translator reports
			// false.
			throw new IllegalStateException("No LabelLayoutTranslator registered");
		}
		return false;
	}

	public int getGridSize() {
		return gridSize;
	}

	public void setGridSize(int spacing) {
		this.gridSize = spacing;
	}

	public boolean isCompactMode() {
		return compactMode;
	}

	public void setCompactMode(boolean compacted) {
		this.compactMode = compacted;
	}

	public boolean ef() {
		return jE;
	}

	public void ao(boolean straightenEdges) {
		this.jE = straightenEdges;
	}

	/**
	 * Passes the value of {@link #getGridSize()} to the edge router and runs the layout.
	 */
	public void doLayout(final LayoutGraph layoutGraph) {
		// getSelfLoopLayouter() must return a SelfLoopLayouter, otherwise the cast throws ClassCastException. The spacing is
		// handed over on every run, so later changes through setGridSize(int) take effect.
		SelfLoopLayouter orthogonalEdgeRouter = (SelfLoopLayouter)getSelfLoopLayouter();
		orthogonalEdgeRouter.setLoopSpacing(getGridSize()); 
		super.doLayout(layoutGraph);
	}

	/**
	 * Locates the edge data either in the given datamap or if not available in the
	 * default edge data.
	 * @param edge the edge to locate.
	 * @return the edge data.
	 */
	private d_2 edgeLayoutDescriptorOf(DataMap edgeInfo, Edge edge) {
		if (edgeInfo != null && edgeInfo.get(edge) != null) {
			return (d_2) edgeInfo.get(edge);
		}
		return getEdgeLayoutDescriptor();
	}

	/**
	 * Runs the orthogonal core layout with port styles derived from the edge groups
	 * and the directed edges.
	 */
	protected void doLayoutCore(final LayoutGraph layoutGraph) {
		// guard holds d_2.if_ as read on entry; the loops in this class visit every edge only
		// while it is zero.
		int guard = d_2.if_;
		EdgeSet sourceStyles = layoutGraph.createEdgeMap();
		EdgeSet targetStyles = layoutGraph.createEdgeMap();
		// The original EDGE_LAYOUT_DESCRIPTOR_DPKEY provider is kept here and put back after the layout. Meanwhile the key holds
		// a map built from each edge's own data or the default from getEdgeLayoutDescriptor().
		DataMap edgeInfo = layoutGraph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
		EdgeSet edgeMap = Maps.createHashedEdgeMap();
		EdgeCursor edges = layoutGraph.edges();
		while (true) {
			if (edges.ok()) {
				Edge edge = edges.edge();
				edgeMap.set(edge, edgeLayoutDescriptorOf(edgeInfo, edge).copy());
				edges.next();
				if (guard != 0) {
					break;
				}
				continue;
			}
			layoutGraph.addDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY, edgeMap);
			break;
		}

		// True when no source groups exist or target-grouped edges are at least as many as
		// source-grouped ones, e.g. 3 and 3. Otherwise the graph is reversed below, and reverseEdges' key
		// swap turns the larger source side into target groups.
		boolean balancedPorts = hasBalancedPorts(layoutGraph);

		// Label models are normalized before the reversal; after the core run they are restored by
		// restoreLabelModels before the second reverseEdges reverses the edges back. reverseEdges applied twice restores the original
		// direction, group keys and edge data.
		if (!balancedPorts) {
			if (layoutLabels) {
				normalizeLabelModels(layoutGraph);
			}
			reverseEdges(layoutGraph);
		}

		// Order matters: assignPortStyles assigns a style to every edge, and do__4 and a(...) then read those
		// styles without null checks.
		assignPortStyles(layoutGraph, sourceStyles, targetStyles);
		do__4(layoutGraph, sourceStyles, targetStyles);
		a(layoutGraph, sourceStyles, targetStyles);

		// The styles are registered only for the core run and removed again right after it.
		layoutGraph.addDataProvider(GroupStyle.SOURCE_GROUP_KEY, sourceStyles);
		layoutGraph.addDataProvider(GroupStyle.TARGET_GROUP_KEY, targetStyles);

		// Balanced ports use constraint orientation 2, otherwise 0. It is combined with the
		// partition from a5() into a single orientation.
		int constraint = balancedPorts ? 2 : 0;
		PartitionOrientation contstraintPartition = new PartitionOrientation((byte) constraint);
		contstraintPartition.setIncludeLabels(false);
		PartitionOrientation partition = combine(contstraintPartition, (PartitionOrientation) getOrientationLayouter());
		
		GroupOrthogonalLayouter orthogonal = new GroupOrthogonalLayouter(partition);
		orthogonal.setSpacing(getEdgeLayoutDescriptor());
		orthogonal.int_(ea());
		orthogonal.setNodeLabels(layoutGraph.getDataProvider(LayoutKeys.nodeLabelLayoutKey) != null);
		orthogonal.setEdgeLabels(layoutGraph.getDataProvider(LayoutKeys.edgeLabelLayoutKey) != null);

		orthogonal.setMinChannelWidth((short) 0);
		// Straightened edges use alignment 2, otherwise 3.
		if (jE) {
			orthogonal.setAlignment((short) 2);
			if (guard != 0) orthogonal.setAlignment((short) 3);
		} else {
			orthogonal.setAlignment((short) 3);
		}
		orthogonal.setFixedPorts(jI);
		orthogonal.setAllowClose(true);
		orthogonal.setCompactMode(isCompactMode());
		orthogonal.setGridSize(getGridSize());

		contstraintPartition.addChild(orthogonal);
		contstraintPartition.doLayout(layoutGraph);

		layoutGraph.removeDataProvider(GroupStyle.SOURCE_GROUP_KEY);
		layoutGraph.disposeEdgeMap(sourceStyles);
		layoutGraph.removeDataProvider(GroupStyle.TARGET_GROUP_KEY);
		layoutGraph.disposeEdgeMap(targetStyles);

		if (!balancedPorts) {
			if (layoutLabels) {
				restoreLabelModels(layoutGraph);
			}
			reverseEdges(layoutGraph);
		}

		if (edgeInfo != null) {
			layoutGraph.addDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY, edgeInfo);
			if (guard != 0) {
				layoutGraph.removeDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
			}
		}
		else {
			layoutGraph.removeDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
		}

		BendSimplifier simplifier = new BendSimplifier();
		simplifier.doLayout(layoutGraph);
		
		if (Config.do_) {
			guard++;
			d_2.if_ = guard;
		}
	}

	/**
	 * Combines two orientation layouters: the resulting orientation applies both
	 * orientations in series and its flag is set if exactly one of the given flags is set.
	 */
	private PartitionOrientation combine(PartitionOrientation style1, PartitionOrientation style2) {
		byte orientation1 = style1.getOrientation();
		byte orientation2 = style2.getOrientation();
		byte orientation = combineOrientations(orientation1, orientation2);
		boolean flag = combineFlags(style1.isFlagSet(orientation1), style2.isFlagSet(orientation2));
		int flags = orientationFlags(orientation, flag);
		PartitionOrientation result = new PartitionOrientation(orientation);
		result.setFlags(flags);
		result.setIncludeLabels(false);
		return result;
	}

	/**
	 * returns a bitmask to represent the direction of the orientation flags.
	 */
	private int orientationFlags(final byte orientation, final boolean flag) {
		// Each orientation maps to its own bit: 0 to 1, 1 to 8, 2 to 4, 3 to 2. With the flag
		// cleared the mask is 0 and the orientation is not checked.
		if (flag) {
			switch (orientation) {
				case 0:
					return 1;
	
				case 1:
					return 8;
	
				case 2:
					return 4;
	
				case 3:
					return 2;
	
				default:
					throw new IllegalArgumentException(Byte.toString(orientation));
			}
		}
		return 0;
	}

	/**
	 * returns the differed state of all of the given orientation flags.
	 */
	private boolean combineFlags(final boolean flag1, final boolean flag2) {
		// Two set flags cancel, so applying a flipped orientation twice leaves it unflipped.
		return flag1 ^ flag2;
	}

	/**
	 * returns the series application of two basic orientations.
	 */
	private byte combineOrientations(final byte current, final byte drawDirection) {
		// Composes two orientations in series; the result is (current + drawDirection) mod 4, e.g.
		// 3 then 2 gives 1. Values outside 0 to 3 throw IllegalArgumentException.
		byte direction;
		switch (current) {

			case 0:
				switch (drawDirection) {

					case 0:
						direction = 0;
						break;
	
					case 1:
						direction = 1;
						break;
	
					case 2:
						direction = 2;
						break;
	
					case 3:
						direction = 3;
						break;
	
					default:
						throw new IllegalArgumentException(Byte.toString(drawDirection));
				}
				break;
	
			case 1:
				switch (drawDirection) {

					case 0:
						direction = 1;
						break;
	
					case 1:
						direction = 2;
						break;
	
					case 2:
						direction = 3;
						break;
	
					case 3:
						direction = 0;
						break;
	
					default:
						throw new IllegalArgumentException(Byte.toString(drawDirection));
				}
				break;
	
			case 2:
				switch (drawDirection) {

					case 0:
						direction = 2;
						break;
	
					case 1:
						direction = 3;
						break;
	
					case 2:
						direction = 0;
						break;
	
					case 3:
						direction = 1;
						break;
	
					default:
						throw new IllegalArgumentException(Byte.toString(drawDirection));
				}
				break;
	
			case 3:
				switch (drawDirection) {

					case 0:
						direction = 3;
						break;
	
					case 1:
						direction = 0;
						break;
	
					case 2:
						direction = 1;
						break;
	
					case 3:
						direction = 2;
						break;
	
					default:
						throw new IllegalArgumentException(Byte.toString(drawDirection));
				}
				break;
	
			default:
				throw new IllegalArgumentException(Byte.toString(current));
		}
		return direction;
	}

	/**
	 * stores the models of the edge labels in a temporary hash map and
	 * assigns normalized copies to the labels.
	 */
	void normalizeLabelModels(final LayoutGraph layoutGraph) {
		int guard = d_2.if_;
		DataMap labels = layoutGraph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
		// savedLabelFlags is replaced on every call. It maps each label to its original model so restoreLabelModels can restore
		// it.
		savedLabelFlags = new HashMap();
		EdgeCursor ec = layoutGraph.edges();
		while (true) {
			boolean condition = ec.ok();
			edgeLoop: while (true) {
				if (condition) {
					Edge edge = ec.edge();
					if (labels != null) {
						LabelBox[] tags = (LabelBox[])labels.get(edge);
						if (tags != null) {
							int t = 0;
							do {
								if (t >= tags.length) {
									break;
								}
								LabelBox tag = tags[t];
								LabelFlags model = tag.getFlags();
								savedLabelFlags.put(tag, model);

								LabelFlags normalModel = normalizedCopy(model);
								LabelFlags customModel = new LabelFlags(normalModel);
								tag.setFlags(customModel);

								condition = normalModel.isSideRelativeToEdgeFlow();
								if (guard != 0) {
									continue edgeLoop;
								}
								adjusted: {
									if (condition) {
										if (normalModel.isFlag16()) {
											customModel.setSideOfEdge((byte) 32);
											customModel.setAngleReference((byte) 1);
											customModel.setAngleRotation((byte) 1);
											if (guard == 0) {
												break adjusted;
											}
										}
										if (normalModel.isFlag32()) {
											customModel.setSideOfEdge((byte) 16);
											double angle = normalModel.getAngle();
											// Example: an angle of 0.5 with w() and j() both set
											// becomes -0.5 + PI.
											if (normalModel.isAngleCounterRotating()) angle = -angle;
											if (normalModel.isAngleRelativeToEdgeFlow()) angle += Math.PI;
											customModel.setAngle(angle);
										}
									}
								}

								// B() adds another half turn on top of whatever angle the custom
								// model holds at this point.
								if (normalModel.isAngleOffsetHalfTurn()) {
									customModel.setAngle(customModel.getAngle() + Math.PI);
								}
								
								aligned: {
									if (normalModel.isAtSource()) {
										customModel.setAlongEdge((byte) 4);
										if (guard == 0) {
											break aligned;
										}
									}
									if (normalModel.isTargetSide()) {
										customModel.setAlongEdge((byte) 1);
									}
								}
								t++;
							} while (guard == 0);
						}
					}
					ec.next();
					if (guard == 0) {
						break;
					}
				}
				return;
			}
		}
	}

	/**
	 * restores the models of the edge labels from the temporary hash map.
	 */
	void restoreLabelModels(final LayoutGraph layoutGraph) {
		int guard = d_2.if_;
		DataMap labels = layoutGraph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);
		EdgeCursor ec = layoutGraph.edges();
		while (ec.ok()) {
			Edge edge = ec.edge();
			if (guard != 0) {
				return;
			}
			restored: {
				if (labels != null) {
					LabelBox[] tags = (LabelBox[])labels.get(edge);
					if (tags != null) {
						int t = 0;
						do {
							if (t >= tags.length) {
								break;
							}
							LabelBox tag = tags[t];
							// Labels are looked up in the map filled by normalizeLabelModels, so restoreLabelModels must run after it
							// on the same labels; the map is emptied afterwards.
							tag.setFlags((LabelFlags) savedLabelFlags.get(tag));
							t++;
							if (guard != 0) {
								break restored;
							}
						} while (guard == 0);
					}
				}
				ec.next();
			}
			if (guard != 0) {
				break;
			}
		}
		savedLabelFlags.clear();
	}

	/**
	 * Reverses all edges together with their paths and swaps the source and
	 * target related data.
	 */
	void reverseEdges(final LayoutGraph layoutGraph) {
		int guard = d_2.if_;
		layoutGraph.getDataProvider(LayoutKeys.edgeLabelLayoutKey);

		EdgeCursor ec = layoutGraph.edges();
		Object swapKey;
		while (true) {
			if (ec.ok()) {
				Edge edge = ec.edge();
				// The bend list is reversed and set back after the edge itself is reversed, so the
				// path still runs from the new source to the new target.
				Config bends = layoutGraph.getEdgePoints(edge);
				layoutGraph.reverseEdge(edge);
				bends.reverse();
				swapKey = edge;
				if (guard != 0) {
					break;
				}
				layoutGraph.setEdgePoints(edge, bends);
				ec.next();
				continue;
			}
			swapKey = PortConstraintKeys.SOURCE_GROUP_ID_KEY;
			break;
		}
		// Swapping the providers under the source and target group keys keeps source and target groups attached
		// to the right ends after the reversal.
		DataMap srcPorts = layoutGraph.getDataProvider(swapKey);
		layoutGraph.addDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY, layoutGraph.getDataProvider(PortConstraintKeys.TARGET_GROUP_ID_KEY));
		layoutGraph.addDataProvider(PortConstraintKeys.TARGET_GROUP_ID_KEY, srcPorts);

		// Needs a provider under EDGE_LAYOUT_DESCRIPTOR_DPKEY; doLayoutCore registers one before each call here.
		DataMap edgeInfo = layoutGraph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
		EdgeCursor ec2 = layoutGraph.edges();
		while (ec2.ok()) {
			d_2 info = (d_2)edgeInfo.get(ec2.edge());
			if (info != null) {
				new__2(info);
			}
			ec2.next();
			if (guard != 0) {
				break;
			}
		}
	}

	/**
	 * Swaps the two values of the given edge information.
	 */
	private static void new__2(d_2 info) {
		// Swapping twice restores the values, which doLayoutCore relies on when reverseEdges runs a second time.
		double tmp = info.getHorizontalDistance();
		info.setHorizontalDistance(info.getVerticalDistance());
		info.setVerticalDistance(tmp);
	}
	
	/**
	 * Replaces the styles of edges whose source is numbered lower than their target
	 * by relaxed copies.
	 */
	void do__4(final LayoutGraph graph, final EdgeSet sourceStyles, final EdgeSet targetStyles) {
		int guard = d_2.if_;
		GraphEditor editor = new GraphEditor(graph);

		//hide all edges whose styles have the try_ flag at neither end
		EdgeCursor ec = graph.edges();
		int count;
		while (true) {
			if (ec.ok()) {
				// Styles are dereferenced directly, so every edge must already carry both styles
				// from assignPortStyles.
				GroupStyle sourceStyle = (GroupStyle)sourceStyles.get(ec.edge());
				GroupStyle targetStyle = (GroupStyle)targetStyles.get(ec.edge());
				count = sourceStyle.try_() ? 1 : 0;
				if (guard != 0) {
					break;
				}
				if (count == 0 && !targetStyle.try_()) {
					editor.hideEdge(ec.edge());
				}
				ec.next();
				continue;
			}
			count = graph.nodeCount();
			break;
		}

		//number all nodes
		int[] queue = new int[count];
		TopologicalSort.assignDfsIndices(graph, queue);

		// One copy per distinct style, so edges sharing a style object, such as members of one
		// edge group, also share the copy. Copies keep the first two values and set the rest to 1,
		// false, 1.
		Map balancedStyles = new HashMap();
		ec = graph.edges();
		int current = 0;
		int checked;
		while (true) {
			if (ec.ok()) {
				Edge edge = ec.edge();
				current = queue[edge.source().index()];
				if (guard != 0) {
					checked = 1;
					break;
				}
				if (current < queue[edge.target().index()]) {
					GroupStyle sourceStyle = (GroupStyle)sourceStyles.get(ec.edge());
					if ((GroupStyle)balancedStyles.get(sourceStyle) == null && sourceStyle.try_()) {
						balancedStyles.put(sourceStyle, new GroupStyle(sourceStyle.getSourceRole(), sourceStyle.getTargetRole(), (short) 1, false, (short) 1));
					}
					GroupStyle targetStyle = (GroupStyle)targetStyles.get(ec.edge());
					if ((GroupStyle)balancedStyles.get(targetStyle) == null && targetStyle.try_()) {
						balancedStyles.put(targetStyle, new GroupStyle(targetStyle.getSourceRole(), targetStyle.getTargetRole(), (short) 1, false, (short) 1));
					}
				}
				ec.next();
				continue;
			}
			ec = graph.edges();
			checked = 0;
			break;
		}

		//set the balanced styles on the edges
		while (true) {
			if (checked != 0) {
				if (current != 0) {
					Edge edge = ec.edge();
					GroupStyle sourceStyle = (GroupStyle)sourceStyles.get(edge);
					if (guard != 0) {
						return;
					}
					if (sourceStyle != null && balancedStyles.containsKey(sourceStyle)) {
						sourceStyles.set(edge, (GroupStyle)balancedStyles.get(sourceStyle));
					}
					GroupStyle targetStyle = (GroupStyle)targetStyles.get(edge);
					if (targetStyle != null && balancedStyles.containsKey(targetStyle)) {
						targetStyles.set(edge, (GroupStyle)balancedStyles.get(targetStyle));
					}
					ec.next();
					if (guard == 0) {
						checked = 0;
						continue;
					}
				}
				//unhide the edges
				editor.unhideAll();
				return;
			}
			current = ec.ok() ? 1 : 0;
			checked = 1;
		}
	}

	/**
	 * Replaces the styles of all edges except the first one reaching each node
	 * by relaxed copies.
	 */
	void a(final LayoutGraph graph, final EdgeSet sourceStyles, final EdgeSet targetStyles) {
		int guard = d_2.if_;
		GraphEditor editor = new GraphEditor(graph);

		//hide all edges whose styles have the do_ flag at neither end
		EdgeCursor ec = graph.edges();
		int size;
		while (true) {
			if (ec.ok()) {
				GroupStyle sourceStyle = (GroupStyle)sourceStyles.get(ec.edge());
				GroupStyle targetStyle = (GroupStyle)targetStyles.get(ec.edge());
				size = sourceStyle.isReversed() ? 1 : 0;
				if (guard != 0) {
					break;
				}
				if (size == 0 && !targetStyle.isReversed()) {
					editor.hideEdge(ec.edge());
				}
				ec.next();
				continue;
			}
			size = graph.edgeCount();
			break;
		}

		//mark the first edge reaching each node
		EdgeSet siblings = Maps.createBoolEdgeMap(new boolean[size]);
		NodeMap reached = Maps.createBoolNodeMap(new boolean[graph.nodeCount()]);
		EdgeCursor ec2 = graph.edges();
		while (ec2.ok()) {
			Edge edge = ec2.edge();
			if (!reached.getBool(edge.target())) {
				siblings.setBool(edge, true);
				reached.setBool(edge.target(), true);
			}
			ec2.next();
			if (guard != 0) {
				break;
			}
		}

		Map balancedStyles = new HashMap();
		EdgeCursor ec3 = graph.edges();
		boolean current = false;
		int checked;
		while (true) {
			if (ec3.ok()) {
				current = siblings.getBool(ec3.edge());
				if (guard != 0) {
					checked = 1;
					break;
				}
				if (!current) {
					GroupStyle sourceStyle = (GroupStyle)sourceStyles.get(ec3.edge());
					if ((GroupStyle)balancedStyles.get(sourceStyle) == null && sourceStyle.isReversed()) {
						// Unlike in do__4, the copies keep the original int_() value.
						balancedStyles.put(sourceStyle, new GroupStyle(sourceStyle.getSourceRole(), sourceStyle.getTargetRole(), sourceStyle.getKind(), false, (short) 1));
					}
					GroupStyle targetStyle = (GroupStyle)targetStyles.get(ec3.edge());
					if ((GroupStyle)balancedStyles.get(targetStyle) == null && targetStyle.isReversed()) {
						balancedStyles.put(targetStyle, new GroupStyle(targetStyle.getSourceRole(), targetStyle.getTargetRole(), targetStyle.getKind(), false, (short) 1));
					}
				}
				ec3.next();
				continue;
			}
			ec3 = graph.edges();
			checked = 0;
			break;
		}

		//set the balanced styles on the edges
		while (true) {
			if (checked != 0) {
				if (current) {
					Edge edge = ec3.edge();
					GroupStyle sourceStyle = (GroupStyle)sourceStyles.get(edge);
					if (guard != 0) {
						return;
					}
					if (sourceStyle != null && balancedStyles.containsKey(sourceStyle)) {
						sourceStyles.set(edge, (GroupStyle)balancedStyles.get(sourceStyle));
					}
					GroupStyle targetStyle = (GroupStyle)targetStyles.get(edge);
					if (targetStyle != null && balancedStyles.containsKey(targetStyle)) {
						targetStyles.set(edge, (GroupStyle)balancedStyles.get(targetStyle));
					}
					ec3.next();
					if (guard == 0) {
						checked = 0;
						continue;
					}
				}
				//unhide the edges
				editor.unhideAll();
				return;
			}
			current = ec3.ok();
			checked = 1;
		}
	}

	/**
	 * Sets the port styles for all edges, using a special style for directed edges.
	 */
	private void assignPortStyles(LayoutGraph graph, EdgeSet sourceStyles, EdgeSet targetStyles) {
		int guard = d_2.if_;
		DataMap directedEdges = graph.getDataProvider(DIRECTED_EDGE_DPKEY);
		DataMap srcGroups = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
		DataMap tgtGroups = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_ID_KEY);

		EdgeLoop:
		{
		}
		EdgeCursor ec = graph.edges();
		while (ec.ok()) {
			Edge edge = ec.edge();
			if (guard != 0) {
				return;
			}
			assigned: {
				// Directed edges get a style with first value 1 and third value 2; all others get
				// 0 and 1. Each edge gets a fresh style, shared between its two ends.
				if (directedEdges != null && directedEdges.getBool(edge)) {
					GroupStyle directedStyle = new GroupStyle((short) 1, (short) 2, (short) 2, false, (short) 1);
					sourceStyles.set(edge, directedStyle);
					targetStyles.set(edge, directedStyle);
					if (guard == 0) {
						break assigned;
					}
				}
				GroupStyle localStyle = new GroupStyle((short) 0, (short) 2, (short) 1, false, (short) 1);
				sourceStyles.set(edge, localStyle);
				targetStyles.set(edge, localStyle);
			}
			ec.next();
			if (guard != 0) {
				break;
			}
		}

		//enforce port styles for all edge groups
		assignGroupPortStyles(graph, srcGroups, true, directedEdges, sourceStyles);
		assignGroupPortStyles(graph, tgtGroups, false, directedEdges, targetStyles);
	}

	/**
	 * checks whether the graph needs to be reversed for the algorithm.
	 */
	private boolean hasBalancedPorts(final LayoutGraph layoutGraph) {
		int guard = d_2.if_;
		DataMap srcGroups = layoutGraph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
		DataMap tgtGroups = layoutGraph.getDataProvider(PortConstraintKeys.TARGET_GROUP_ID_KEY);
		if (srcGroups == null) {
			return true;
		}
		if (tgtGroups == null) {
			return false;
		}
		int tgtCount = 0;
		int srcCount = 0;
		EdgeCursor ec = layoutGraph.edges();
		while (ec.ok()) {
			Edge edge = ec.edge();
			if (guard != 0) {
				return false;
			}
			if (srcGroups.get(edge) != null) srcCount++;
			if (tgtGroups.get(edge) != null) tgtCount++;
			ec.next();
			if (guard != 0) {
				break;
			}
		}
		return tgtCount >= srcCount;
	}

	/**
	 * Sets the port styles for all edge groups
	 */
	private void assignGroupPortStyles(Graph graph, DataMap groupIds, boolean shared, DataMap directed, EdgeSet portStyles) {
		int guard = d_2.if_;
		if (groupIds == null) return;

		Config groups = new Config();
		Map entries = new HashMap();
		NodeIterator cursor = graph.edges();
		Object current = null;
		int ready;
		while (true) {
			if (((EdgeCursor) cursor).ok()) {
				Edge edge = ((EdgeCursor) cursor).edge();
				current = groupIds.get(edge);
				if (guard != 0) {
					ready = 1;
					break;
				}
				if (current != null) {
					// Groups are keyed by group id plus the j() node when shared is set, the h()
					// node otherwise, so the same id at two different nodes forms two groups.
					java.util.List entry = java.util.Arrays.asList(new Object[]{groupIds.get(edge), shared ? edge.source() : edge.target()});
					y.graph.EdgeList group = (y.graph.EdgeList)entries.get(entry);
					if (group == null) {
						group = new y.graph.EdgeList(edge);
						entries.put(entry, group);
						groups.add(group);
						if (guard != 0) group.add(edge);
					}
					else group.add(edge);
				}
				((EdgeCursor) cursor).next();
				continue;
			}
			cursor = groups.cursor();
			ready = 0;
			break;
		}
		groupLoop: while (true) {
			if (ready != 0) {
				y.graph.EdgeList group = (y.graph.EdgeList) current;
				handled: {
					// Single-member groups keep their individual styles.
					if (group.size() > 1) {
						int directedGroup = 0;
						EdgeCursor group2 = group.edges();
						while (group2.ok()) {
							current = directed;
							if (guard != 0) {
								ready = 1;
								continue groupLoop;
							}
							if (current != null && directed.getBool(group2.edge())) {
								directedGroup = 1;
								if (guard == 0) {
									break;
								}
							}
							group2.next();
							if (guard != 0) {
								break;
							}
						}
						// If any member of a group is directed, the whole group uses the directed
						// values. The fourth value is set only when shared is false. All members
						// share one style object.
						GroupStyle groupStyle = new GroupStyle(directedGroup != 0 ? (short) 1 : (short) 0, (short) 1,
								directedGroup != 0 ? (short) 2 : (short) 1, !shared, (short) 1);
						EdgeCursor members = group.edges();
						do {
							if (!members.ok()) {
								break;
							}
							portStyles.set(members.edge(), groupStyle);
							members.next();
							if (guard != 0) {
								break handled;
							}
						} while (guard == 0);
					}
					cursor.next();
				}
				if (guard == 0) {
					ready = 0;
					continue;
				}
			} else if (cursor.ok()) {
				current = cursor.current();
				ready = 1;
				continue;
			}
			return;
		}
	}

	/**
	 * returns whether the given graph data can be layouted
	 */
	protected boolean canLayoutCore(final LayoutGraph layoutGraph) {
		// Every graph is accepted.
		return true;
	}

	/**
	 * Creates a normalized copy of the given label model.
	 */
	private LabelFlags normalizedCopy(LabelFlags port) {
		int guard = d_2.if_;
		// Each flag family is collapsed to a single setting, checked in a fixed priority order.
		// For example, A() wins over s(), and with neither set the value becomes 2.
		LabelFlags normalPort = new LabelFlags(port);
		forFlags: {
			if (port.isAtTarget()) {
				normalPort.setAlongEdge((byte) 4);
				if (guard == 0) {
					break forFlags;
				}
			}
			if (port.isAtSource()) {
				normalPort.setAlongEdge((byte) 1);
				if (guard != 0) normalPort.setAlongEdge((byte) 2);
			}
			else {
				normalPort.setAlongEdge((byte) 2);
			}
		}

		intFlags: {
			if (port.isFlag8()) {
				normalPort.setSideOfEdge((byte) 8);
				if (guard == 0) {
					break intFlags;
				}
			}
			if (port.isFlag16()) {
				normalPort.setSideOfEdge((byte) 16);
				if (guard != 0) normalPort.setSideOfEdge((byte) 32);
			}
			else {
				normalPort.setSideOfEdge((byte) 32);
			}
		}

		tryFlags: {
			if (port.isSideRelativeToEdgeFlow()) {
				normalPort.setSideReference((byte) 1);
				if (guard == 0) {
					break tryFlags;
				}
			}
			if (port.isSideAbsoluteNorth()) {
				normalPort.setSideReference((byte) 2);
				if (guard != 0) normalPort.setSideReference((byte) 4);
			}
			else {
				normalPort.setSideReference((byte) 4);
			}
		}

		if (port.isAngleOffsetHalfTurn()) {
			normalPort.setAngleOffset((byte) 2);
			if (guard != 0) normalPort.setAngleOffset((byte) 1);
		}
		else {
			normalPort.setAngleOffset((byte) 1);
		}

		if (port.hasAbsoluteAngle()) {
			normalPort.setAngleReference((byte) 1);
			if (guard != 0) normalPort.setAngleReference((byte) 2);
		}
		else {
			normalPort.setAngleReference((byte) 2);
		}

		if (port.isAngleCoRotating()) {
			normalPort.setAngleRotation((byte) 1);
			if (guard == 0) {
				return normalPort;
			}
		}
		normalPort.setAngleRotation((byte) 2);
		return normalPort;
	}
}
