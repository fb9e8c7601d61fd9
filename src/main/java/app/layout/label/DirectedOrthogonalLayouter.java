package app.layout.label;

import java.util.HashMap;
import java.util.Map;

import app.cursor.al;
import app.layout.af;
import app.layout.au;
import app.layout.bf;
import app.layout.bh;
import layout.orthogonal.mixed.c;
import layout.grouping.e;
import app.layout.f_2;
import app.layout.j_2;
import app.layout.l_2;
import app.layout.o_2;
import app.layout.q;
import app.layout.y_2;
import y.graph.ab;
import y.graph.d;
import y.graph.g;
import y.graph.h;
import y.graph.i;
import y.graph.j;
import y.graph.k;
import y.graph.z;
import graph.algorithms.b;

/**
 * Orthogonal layouter that treats the edges marked by the data provider
 * registered under {@link #jH} as directed.
 */
public class DirectedOrthogonalLayouter extends bf {

	/**
	 * Key of the data provider holding the layout information attached to edges
	 */
	public final static Object jC = c_2.jN;

	/**
	 * Name of a data provider for edge direction in the input graph
	 */
	public final static Object jH = "y.layout.orthogonal.DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY";
	
	private int jB;
	private boolean jK;

	private boolean jE;
	private boolean jJ;
	private boolean jA;
	private q jG;

	private Map jF;

	private d_2 jL;
	private boolean jI;
	private boolean jD;

	/**
	 * Creates a new instance and adjusts the inherited settings.
	 */
	public DirectedOrthogonalLayouter() {
		// Default spacing is 20; edge straightening is on, and label layout and jA are off.
		jB = 20;
		jE = true;
		jJ = false;
		jA = false;
		jG = new af();
		n(false);
		s(false);
		q core = a6();
		if (core instanceof e) {
			((e) core).bg(false);
		}
		// The inherited partition is replaced by one with b9 disabled.
		au partition = new au();
		partition.b9(false);
		int_(partition);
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
	protected d_2 eb() {
		return new d_2();
	}
	
	/**
	 * Returns the {@link d_2} data that is assigned to all edges
	 * that do not have
	 * explicit {@link d_2} information assigned.
	 */
	public d_2 d9() {
		// The default is created lazily through eb() once and then shared by all edges without
		// their own data, until int__2 replaces it.
		if (jL == null) {
			jL = eb();
		}
		return jL;
	}

	/**
	 * Sets the {@link d_2} data that is assigned to all edges
	 * that do not have
	 * explicit {@link d_2} information assigned.
	 * @param defaultInfo the given layout specs for all edges
	 */
	public void int__2(d_2 defaultInfo) {
		// Null is rejected, so d9() never returns null after a call here.
		if (defaultInfo == null) {
			throw new NullPointerException();
		}
		this.jL = defaultInfo;
	}

	/**
	 * Sets the flag that is handed to the label layout translator as its a8 setting
	 * and reapplies the label settings.
	 */
	public void as(boolean mandatory) {
		// Re-runs ar with the current label flag so the new a8 value reaches the translator
		// immediately.
		this.jA = mandatory;
		ar(jJ);
	}

	/**
	 * Returns the gN setting of the registered label layout translator.
	 */
	public boolean ec() {
		q current = bb();
		if (current instanceof af) {
			return ((af)current).gN();
		}
		else if (jA) {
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
	public void ar(boolean layoutLabels) {
		this.jJ = layoutLabels;
		// The translator is registered if either flag is set, so jA alone still installs it, with
		// a7 and ba disabled.
		if (jJ || jA) {
			for_(jG);
			q current = bb();
			if (current instanceof af) {
				((af)current).a7(jJ);
				((af)current).ba(jJ);
				((af)current).a8(jA);
			}
			p(true);
			if (d_2.if_ == 0) {
				return;
			}
		}
		// Reached when neither flag is set, and also whenever d_2.if_ is nonzero.
		p(false);
	}

	/**
	 * Returns whether the registered label layout translator has both its gJ and gK settings enabled.
	 */
	public boolean ee() {
		q current = bb();
		if (current instanceof af) {
			return ((af)current).gJ() && ((af)current).gK();
		}
		else if (jJ) {
			// Throws only when label layout is enabled; otherwise a missing translator reports
			// false.
			throw new IllegalStateException("No LabelLayoutTranslator registered");
		}
		return false;
	}

	public int d7() {
		return jB;
	}

	public void q(int spacing) {
		this.jB = spacing;
	}

	public boolean d8() {
		return jK;
	}

	public void aq(boolean compacted) {
		this.jK = compacted;
	}

	public boolean ef() {
		return jE;
	}

	public void ao(boolean straightenEdges) {
		this.jE = straightenEdges;
	}

	/**
	 * Passes the value of {@link #d7()} to the edge router and runs the layout.
	 */
	public void if_(final bh layoutGraph) {
		// ba() must return a j_2, otherwise the cast throws ClassCastException. The spacing is
		// handed over on every run, so later changes through q(int) take effect.
		j_2 orthogonalEdgeRouter = (j_2)ba();
		orthogonalEdgeRouter.av(d7()); 
		super.if_(layoutGraph);
	}

	/**
	 * Locates the edge data either in the given datamap or if not available in the
	 * default edge data.
	 * @param edge the edge to locate.
	 * @return the edge data.
	 */
	private d_2 a(k edgeInfo, h edge) {
		if (edgeInfo != null && edgeInfo.for_(edge) != null) {
			return (d_2) edgeInfo.for_(edge);
		}
		return d9();
	}

	/**
	 * Runs the orthogonal core layout with port styles derived from the edge groups
	 * and the directed edges.
	 */
	protected void d(final bh layoutGraph) {
		// guard holds d_2.if_ as read on entry; the loops in this class visit every edge only
		// while it is zero.
		int guard = d_2.if_;
		j sourceStyles = layoutGraph.t();
		j targetStyles = layoutGraph.t();
		// The original jC provider is kept here and put back after the layout. Meanwhile jC holds
		// a map built from each edge's own data or the default from d9().
		k edgeInfo = layoutGraph.if__2(jC);
		j edgeMap = y.a.af.if__6();
		z edges = layoutGraph.int__3();
		while (true) {
			if (edges.do_()) {
				h edge = edges.f();
				edgeMap.a(edge, a(edgeInfo, edge).if__2());
				edges.if_();
				if (guard != 0) {
					break;
				}
				continue;
			}
			layoutGraph.a(jC, edgeMap);
			break;
		}

		// True when no source groups exist or target-grouped edges are at least as many as
		// source-grouped ones, e.g. 3 and 3. Otherwise the graph is reversed below, and E's key
		// swap turns the larger source side into target groups.
		boolean balancedPorts = D(layoutGraph);

		// Label models are normalized before the reversal; after the core run they are restored by
		// B before the second E reverses the edges back. E applied twice restores the original
		// direction, group keys and edge data.
		if (!balancedPorts) {
			if (jJ) {
				C(layoutGraph);
			}
			E(layoutGraph);
		}

		// Order matters: if__5 assigns a style to every edge, and do__4 and a(...) then read those
		// styles without null checks.
		if__5(layoutGraph, sourceStyles, targetStyles);
		do__4(layoutGraph, sourceStyles, targetStyles);
		a(layoutGraph, sourceStyles, targetStyles);

		// The styles are registered only for the core run and removed again right after it.
		layoutGraph.a(y.c.c.b.e.else_, sourceStyles);
		layoutGraph.a(y.c.c.b.e.goto_, targetStyles);

		// Balanced ports use constraint orientation 2, otherwise 0. It is combined with the
		// partition from a5() into a single orientation.
		int constraint = balancedPorts ? 2 : 0;
		au contstraintPartition = new au((byte) constraint);
		contstraintPartition.b9(false);
		au partition = a(contstraintPartition, (au) a5());
		
		c orthogonal = new c(partition);
		orthogonal.a(d9());
		orthogonal.int_(ea());
		orthogonal.new_(layoutGraph.if__2(y_2.i) != null);
		orthogonal.do_(layoutGraph.if__2(y_2.h) != null);

		orthogonal.if__2((short) 0);
		// Straightened edges use for_ value 2, otherwise 3.
		if (jE) {
			orthogonal.for_((short) 2);
			if (guard != 0) orthogonal.for_((short) 3);
		} else {
			orthogonal.for_((short) 3);
		}
		orthogonal.try_(jI);
		orthogonal.case_(true);
		orthogonal.char_(d8());
		orthogonal.a(d7());

		contstraintPartition.do_(orthogonal);
		contstraintPartition.if_(layoutGraph);

		layoutGraph.int__4(y.c.c.b.e.else_);
		layoutGraph.a(sourceStyles);
		layoutGraph.int__4(y.c.c.b.e.goto_);
		layoutGraph.a(targetStyles);

		if (!balancedPorts) {
			if (jJ) {
				B(layoutGraph);
			}
			E(layoutGraph);
		}

		if (edgeInfo != null) {
			layoutGraph.a(jC, edgeInfo);
			if (guard != 0) {
				layoutGraph.int__4(jC);
			}
		}
		else {
			layoutGraph.int__4(jC);
		}

		f_2 simplifier = new f_2();
		simplifier.if_(layoutGraph);
		
		if (ab.do_) {
			guard++;
			d_2.if_ = guard;
		}
	}

	/**
	 * Combines two orientation layouters: the resulting orientation applies both
	 * orientations in series and its flag is set if exactly one of the given flags is set.
	 */
	private au a(au style1, au style2) {
		byte orientation1 = style1.kR();
		byte orientation2 = style2.kR();
		byte orientation = a(orientation1, orientation2);
		boolean flag = a(style1.B(orientation1), style2.B(orientation2));
		int flags = if__4(orientation, flag);
		au result = new au(orientation);
		result.P(flags);
		result.b9(false);
		return result;
	}

	/**
	 * returns a bitmask to represent the direction of the orientation flags.
	 */
	private int if__4(final byte orientation, final boolean flag) {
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
	private boolean a(final boolean flag1, final boolean flag2) {
		// Two set flags cancel, so applying a flipped orientation twice leaves it unflipped.
		return flag1 ^ flag2;
	}

	/**
	 * returns the series application of two basic orientations.
	 */
	private byte a(final byte current, final byte drawDirection) {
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
	void C(final bh layoutGraph) {
		int guard = d_2.if_;
		k labels = layoutGraph.if__2(y_2.h);
		// jF is replaced on every call. It maps each label to its original model so B can restore
		// it.
		jF = new HashMap();
		z ec = layoutGraph.int__3();
		while (true) {
			boolean condition = ec.do_();
			edgeLoop: while (true) {
				if (condition) {
					h edge = ec.f();
					if (labels != null) {
						o_2[] tags = (o_2[])labels.for_(edge);
						if (tags != null) {
							int t = 0;
							do {
								if (t >= tags.length) {
									break;
								}
								o_2 tag = tags[t];
								y.c.a_2 model = tag.long_();
								jF.put(tag, model);

								y.c.a_2 normalModel = a(model);
								y.c.a_2 customModel = new y.c.a_2(normalModel);
								tag.if__3(customModel);

								condition = normalModel.r();
								if (guard != 0) {
									continue edgeLoop;
								}
								adjusted: {
									if (condition) {
										if (normalModel.g()) {
											customModel.int_((byte) 32);
											customModel.case_((byte) 1);
											customModel.char_((byte) 1);
											if (guard == 0) {
												break adjusted;
											}
										}
										if (normalModel.p()) {
											customModel.int_((byte) 16);
											double angle = normalModel.d();
											// Example: an angle of 0.5 with w() and j() both set
											// becomes -0.5 + PI.
											if (normalModel.w()) angle = -angle;
											if (normalModel.j()) angle += Math.PI;
											customModel.a(angle);
										}
									}
								}

								// B() adds another half turn on top of whatever angle the custom
								// model holds at this point.
								if (normalModel.B()) {
									customModel.a(customModel.d() + Math.PI);
								}
								
								aligned: {
									if (normalModel.s()) {
										customModel.for_((byte) 2);
										if (guard == 0) {
											break aligned;
										}
									}
									if (normalModel.C()) {
										customModel.for_((byte) 1);
									}
								}
								t++;
							} while (guard == 0);
						}
					}
					ec.if_();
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
	void B(final bh layoutGraph) {
		int guard = d_2.if_;
		k labels = layoutGraph.if__2(y_2.h);
		z ec = layoutGraph.int__3();
		while (ec.do_()) {
			h edge = ec.f();
			if (guard != 0) {
				return;
			}
			restored: {
				if (labels != null) {
					o_2[] tags = (o_2[])labels.for_(edge);
					if (tags != null) {
						int t = 0;
						do {
							if (t >= tags.length) {
								break;
							}
							o_2 tag = tags[t];
							// Labels are looked up in the map filled by C, so B must run after C
							// on the same labels; the map is emptied afterwards.
							tag.if__3((y.c.a_2) jF.get(tag));
							t++;
							if (guard != 0) {
								break restored;
							}
						} while (guard == 0);
					}
				}
				ec.if_();
			}
			if (guard != 0) {
				break;
			}
		}
		jF.clear();
	}

	/**
	 * Reverses all edges together with their paths and swaps the source and
	 * target related data.
	 */
	void E(final bh layoutGraph) {
		int guard = d_2.if_;
		layoutGraph.if__2(y_2.h);

		z ec = layoutGraph.int__3();
		Object swapKey;
		while (true) {
			if (ec.do_()) {
				h edge = ec.f();
				// The bend list is reversed and set back after the edge itself is reversed, so the
				// path still runs from the new source to the new target.
				ab bends = layoutGraph.goto_(edge);
				layoutGraph.int_(edge);
				bends.for__3();
				swapKey = edge;
				if (guard != 0) {
					break;
				}
				layoutGraph.if__11(edge, bends);
				ec.if_();
				continue;
			}
			swapKey = l_2.lb;
			break;
		}
		// Swapping the providers under l_2.lb and l_2.lc keeps source and target groups attached
		// to the right ends after the reversal.
		k srcPorts = layoutGraph.if__2(swapKey);
		layoutGraph.a(l_2.lb, layoutGraph.if__2(l_2.lc));
		layoutGraph.a(l_2.lc, srcPorts);

		// Needs a provider under jC; d registers one before each call here.
		k edgeInfo = layoutGraph.if__2(jC);
		z ec2 = layoutGraph.int__3();
		while (ec2.do_()) {
			d_2 info = (d_2)edgeInfo.for_(ec2.f());
			if (info != null) {
				new__2(info);
			}
			ec2.if_();
			if (guard != 0) {
				break;
			}
		}
	}

	/**
	 * Swaps the two values of the given edge information.
	 */
	private static void new__2(d_2 info) {
		// Swapping twice restores the values, which d relies on when E runs a second time.
		double tmp = info.a();
		info.a(info.for_());
		info.do_(tmp);
	}
	
	/**
	 * Replaces the styles of edges whose source is numbered lower than their target
	 * by relaxed copies.
	 */
	void do__4(final bh graph, final j sourceStyles, final j targetStyles) {
		int guard = d_2.if_;
		y.a.y_2 editor = new y.a.y_2(graph);

		//hide all edges whose styles have the try_ flag at neither end
		z ec = graph.int__3();
		int count;
		while (true) {
			if (ec.do_()) {
				// Styles are dereferenced directly, so every edge must already carry both styles
				// from if__5.
				y.c.c.b.e sourceStyle = (y.c.c.b.e)sourceStyles.for_(ec.f());
				y.c.c.b.e targetStyle = (y.c.c.b.e)targetStyles.for_(ec.f());
				count = sourceStyle.try_() ? 1 : 0;
				if (guard != 0) {
					break;
				}
				if (count == 0 && !targetStyle.try_()) {
					editor.do_(ec.f());
				}
				ec.if_();
				continue;
			}
			count = graph.o();
			break;
		}

		//number all nodes
		int[] queue = new int[count];
		b.int_(graph, queue);

		// One copy per distinct style, so edges sharing a style object, such as members of one
		// edge group, also share the copy. Copies keep the first two values and set the rest to 1,
		// false, 1.
		Map balancedStyles = new HashMap();
		ec = graph.int__3();
		int current = 0;
		int checked;
		while (true) {
			if (ec.do_()) {
				h edge = ec.f();
				current = queue[edge.j().e()];
				if (guard != 0) {
					checked = 1;
					break;
				}
				if (current < queue[edge.h().e()]) {
					y.c.c.b.e sourceStyle = (y.c.c.b.e)sourceStyles.for_(ec.f());
					if ((y.c.c.b.e)balancedStyles.get(sourceStyle) == null && sourceStyle.try_()) {
						balancedStyles.put(sourceStyle, new y.c.c.b.e(sourceStyle.new_(), sourceStyle.a(), (short) 1, false, (short) 1));
					}
					y.c.c.b.e targetStyle = (y.c.c.b.e)targetStyles.for_(ec.f());
					if ((y.c.c.b.e)balancedStyles.get(targetStyle) == null && targetStyle.try_()) {
						balancedStyles.put(targetStyle, new y.c.c.b.e(targetStyle.new_(), targetStyle.a(), (short) 1, false, (short) 1));
					}
				}
				ec.if_();
				continue;
			}
			ec = graph.int__3();
			checked = 0;
			break;
		}

		//set the balanced styles on the edges
		while (true) {
			if (checked != 0) {
				if (current != 0) {
					h edge = ec.f();
					y.c.c.b.e sourceStyle = (y.c.c.b.e)sourceStyles.for_(edge);
					if (guard != 0) {
						return;
					}
					if (sourceStyle != null && balancedStyles.containsKey(sourceStyle)) {
						sourceStyles.a(edge, (y.c.c.b.e)balancedStyles.get(sourceStyle));
					}
					y.c.c.b.e targetStyle = (y.c.c.b.e)targetStyles.for_(edge);
					if (targetStyle != null && balancedStyles.containsKey(targetStyle)) {
						targetStyles.a(edge, (y.c.c.b.e)balancedStyles.get(targetStyle));
					}
					ec.if_();
					if (guard == 0) {
						checked = 0;
						continue;
					}
				}
				//unhide the edges
				editor.char_();
				return;
			}
			current = ec.do_() ? 1 : 0;
			checked = 1;
		}
	}

	/**
	 * Replaces the styles of all edges except the first one reaching each node
	 * by relaxed copies.
	 */
	void a(final bh graph, final j sourceStyles, final j targetStyles) {
		int guard = d_2.if_;
		y.a.y_2 editor = new y.a.y_2(graph);

		//hide all edges whose styles have the do_ flag at neither end
		z ec = graph.int__3();
		int size;
		while (true) {
			if (ec.do_()) {
				y.c.c.b.e sourceStyle = (y.c.c.b.e)sourceStyles.for_(ec.f());
				y.c.c.b.e targetStyle = (y.c.c.b.e)targetStyles.for_(ec.f());
				size = sourceStyle.do_() ? 1 : 0;
				if (guard != 0) {
					break;
				}
				if (size == 0 && !targetStyle.do_()) {
					editor.do_(ec.f());
				}
				ec.if_();
				continue;
			}
			size = graph.case__3();
			break;
		}

		//mark the first edge reaching each node
		j siblings = y.a.af.a(new boolean[size]);
		i reached = y.a.af.if_(new boolean[graph.new__3()]);
		z ec2 = graph.int__3();
		while (ec2.do_()) {
			h edge = ec2.f();
			if (!reached.if_(edge.h())) {
				siblings.a(edge, true);
				reached.a(edge.h(), true);
			}
			ec2.if_();
			if (guard != 0) {
				break;
			}
		}

		Map balancedStyles = new HashMap();
		z ec3 = graph.int__3();
		boolean current = false;
		int checked;
		while (true) {
			if (ec3.do_()) {
				current = siblings.if_(ec3.f());
				if (guard != 0) {
					checked = 1;
					break;
				}
				if (!current) {
					y.c.c.b.e sourceStyle = (y.c.c.b.e)sourceStyles.for_(ec3.f());
					if ((y.c.c.b.e)balancedStyles.get(sourceStyle) == null && sourceStyle.do_()) {
						// Unlike in do__4, the copies keep the original int_() value.
						balancedStyles.put(sourceStyle, new y.c.c.b.e(sourceStyle.new_(), sourceStyle.a(), sourceStyle.int_(), false, (short) 1));
					}
					y.c.c.b.e targetStyle = (y.c.c.b.e)targetStyles.for_(ec3.f());
					if ((y.c.c.b.e)balancedStyles.get(targetStyle) == null && targetStyle.do_()) {
						balancedStyles.put(targetStyle, new y.c.c.b.e(targetStyle.new_(), targetStyle.a(), targetStyle.int_(), false, (short) 1));
					}
				}
				ec3.if_();
				continue;
			}
			ec3 = graph.int__3();
			checked = 0;
			break;
		}

		//set the balanced styles on the edges
		while (true) {
			if (checked != 0) {
				if (current) {
					h edge = ec3.f();
					y.c.c.b.e sourceStyle = (y.c.c.b.e)sourceStyles.for_(edge);
					if (guard != 0) {
						return;
					}
					if (sourceStyle != null && balancedStyles.containsKey(sourceStyle)) {
						sourceStyles.a(edge, (y.c.c.b.e)balancedStyles.get(sourceStyle));
					}
					y.c.c.b.e targetStyle = (y.c.c.b.e)targetStyles.for_(edge);
					if (targetStyle != null && balancedStyles.containsKey(targetStyle)) {
						targetStyles.a(edge, (y.c.c.b.e)balancedStyles.get(targetStyle));
					}
					ec3.if_();
					if (guard == 0) {
						checked = 0;
						continue;
					}
				}
				//unhide the edges
				editor.char_();
				return;
			}
			current = ec3.do_();
			checked = 1;
		}
	}

	/**
	 * Sets the port styles for all edges, using a special style for directed edges.
	 */
	private void if__5(bh graph, j sourceStyles, j targetStyles) {
		int guard = d_2.if_;
		k directedEdges = graph.if__2(jH);
		k srcGroups = graph.if__2(l_2.lb);
		k tgtGroups = graph.if__2(l_2.lc);

		EdgeLoop:
		{
		}
		z ec = graph.int__3();
		while (ec.do_()) {
			h edge = ec.f();
			if (guard != 0) {
				return;
			}
			assigned: {
				// Directed edges get a style with first value 1 and third value 2; all others get
				// 0 and 1. Each edge gets a fresh style, shared between its two ends.
				if (directedEdges != null && directedEdges.if_(edge)) {
					y.c.c.b.e directedStyle = new y.c.c.b.e((short) 1, (short) 2, (short) 2, false, (short) 1);
					sourceStyles.a(edge, directedStyle);
					targetStyles.a(edge, directedStyle);
					if (guard == 0) {
						break assigned;
					}
				}
				y.c.c.b.e localStyle = new y.c.c.b.e((short) 0, (short) 2, (short) 1, false, (short) 1);
				sourceStyles.a(edge, localStyle);
				targetStyles.a(edge, localStyle);
			}
			ec.if_();
			if (guard != 0) {
				break;
			}
		}

		//enforce port styles for all edge groups
		a(graph, srcGroups, true, directedEdges, sourceStyles);
		a(graph, tgtGroups, false, directedEdges, targetStyles);
	}

	/**
	 * checks whether the graph needs to be reversed for the algorithm.
	 */
	private boolean D(final bh layoutGraph) {
		int guard = d_2.if_;
		k srcGroups = layoutGraph.if__2(l_2.lb);
		k tgtGroups = layoutGraph.if__2(l_2.lc);
		if (srcGroups == null) {
			return true;
		}
		if (tgtGroups == null) {
			return false;
		}
		int tgtCount = 0;
		int srcCount = 0;
		z ec = layoutGraph.int__3();
		while (ec.do_()) {
			h edge = ec.f();
			if (guard != 0) {
				return false;
			}
			if (srcGroups.for_(edge) != null) srcCount++;
			if (tgtGroups.for_(edge) != null) tgtCount++;
			ec.if_();
			if (guard != 0) {
				break;
			}
		}
		return tgtCount >= srcCount;
	}

	/**
	 * Sets the port styles for all edge groups
	 */
	private void a(d graph, k groupIds, boolean shared, k directed, j portStyles) {
		int guard = d_2.if_;
		if (groupIds == null) return;

		ab groups = new ab();
		Map entries = new HashMap();
		g cursor = graph.int__3();
		Object current = null;
		int ready;
		while (true) {
			if (((z) cursor).do_()) {
				h edge = ((z) cursor).f();
				current = groupIds.for_(edge);
				if (guard != 0) {
					ready = 1;
					break;
				}
				if (current != null) {
					// Groups are keyed by group id plus the j() node when shared is set, the h()
					// node otherwise, so the same id at two different nodes forms two groups.
					al entry = new al(groupIds.for_(edge), shared ? edge.j() : edge.h());
					y.d.a group = (y.d.a)entries.get(entry);
					if (group == null) {
						group = new y.d.a(edge);
						entries.put(entry, group);
						groups.add(group);
						if (guard != 0) group.add(edge);
					}
					else group.add(edge);
				}
				((z) cursor).if_();
				continue;
			}
			cursor = groups.a();
			ready = 0;
			break;
		}
		groupLoop: while (true) {
			if (ready != 0) {
				y.d.a group = (y.d.a) current;
				handled: {
					// Single-member groups keep their individual styles.
					if (group.size() > 1) {
						int directedGroup = 0;
						z group2 = group.c();
						while (group2.do_()) {
							current = directed;
							if (guard != 0) {
								ready = 1;
								continue groupLoop;
							}
							if (current != null && directed.if_(group2.f())) {
								directedGroup = 1;
								if (guard == 0) {
									break;
								}
							}
							group2.if_();
							if (guard != 0) {
								break;
							}
						}
						// If any member of a group is directed, the whole group uses the directed
						// values. The fourth value is set only when shared is false. All members
						// share one style object.
						y.c.c.b.e groupStyle = new y.c.c.b.e(directedGroup != 0 ? (short) 1 : (short) 0, (short) 1,
								directedGroup != 0 ? (short) 2 : (short) 1, !shared, (short) 1);
						z members = group.c();
						do {
							if (!members.do_()) {
								break;
							}
							portStyles.a(members.f(), groupStyle);
							members.if_();
							if (guard != 0) {
								break handled;
							}
						} while (guard == 0);
					}
					cursor.if_();
				}
				if (guard == 0) {
					ready = 0;
					continue;
				}
			} else if (cursor.do_()) {
				current = cursor.for_();
				ready = 1;
				continue;
			}
			return;
		}
	}

	/**
	 * returns whether the given graph data can be layouted
	 */
	protected boolean f(final bh layoutGraph) {
		// Every graph is accepted.
		return true;
	}

	/**
	 * Creates a normalized copy of the given label model.
	 */
	private y.c.a_2 a(y.c.a_2 port) {
		int guard = d_2.if_;
		// Each flag family is collapsed to a single setting, checked in a fixed priority order.
		// For example, A() wins over s(), and with neither set the value becomes 2.
		y.c.a_2 normalPort = new y.c.a_2(port);
		forFlags: {
			if (port.A()) {
				normalPort.for_((byte) 4);
				if (guard == 0) {
					break forFlags;
				}
			}
			if (port.s()) {
				normalPort.for_((byte) 1);
				if (guard != 0) normalPort.for_((byte) 2);
			}
			else {
				normalPort.for_((byte) 2);
			}
		}

		intFlags: {
			if (port.e()) {
				normalPort.int_((byte) 8);
				if (guard == 0) {
					break intFlags;
				}
			}
			if (port.g()) {
				normalPort.int_((byte) 16);
				if (guard != 0) normalPort.int_((byte) 32);
			}
			else {
				normalPort.int_((byte) 32);
			}
		}

		tryFlags: {
			if (port.r()) {
				normalPort.try_((byte) 1);
				if (guard == 0) {
					break tryFlags;
				}
			}
			if (port.t()) {
				normalPort.try_((byte) 2);
				if (guard != 0) normalPort.try_((byte) 4);
			}
			else {
				normalPort.try_((byte) 4);
			}
		}

		if (port.B()) {
			normalPort.else_((byte) 2);
			if (guard != 0) normalPort.else_((byte) 1);
		}
		else {
			normalPort.else_((byte) 1);
		}

		if (port.f()) {
			normalPort.case_((byte) 1);
			if (guard != 0) normalPort.case_((byte) 2);
		}
		else {
			normalPort.case_((byte) 2);
		}

		if (port.v()) {
			normalPort.char_((byte) 1);
			if (guard == 0) {
				return normalPort;
			}
		}
		normalPort.char_((byte) 2);
		return normalPort;
	}
}
