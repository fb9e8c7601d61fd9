/*
 * Adapts a graph Edge to LSRDependency: ends, names, weight and newness come from the edge, while
 * label, description, tooltip, title and qualifier are kept on this object. Flow count and
 * multiplicity are stored in the edge's from and to indexes, so setting them changes the shared
 * Edge.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.model.Edges;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Graph;
import com.miretra.util.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class EdgeDependency implements LSRDependency, Comparable {

	public final Edge edge;
	private String label;
	private String description;
	private String tooltip;
	private String title;
	/**
	 * The qualifier starts empty, unlike the other text fields, which start null.
	 */
	private String qualifier = "";

	/**
	 * One dependency per edge, in the order g.getEdges() iterates.
	 */
	public static EdgeDependency[] fromGraph(Graph g) {

		List l = new ArrayList(g.getEdges());

		EdgeDependency t[] = new EdgeDependency[l.size()];

		for (int i = 0; i < l.size(); i++)
			t[i] = new EdgeDependency((Edge) l.get(i));

		return t;

	}

	public EdgeDependency(Edge edge) {
		this.edge = edge;
	}

	public Edge getEdge() {
		return edge;
	}

	public Object getSource() {
		return edge.from;
	}

	public String getNavigatableSourceName() {
		return edge.from.toString();
	}

	public Object getTarget() {
		return edge.to;
	}

	public String getNavigatableTargetName() {
		return edge.to.toString();
	}

	public boolean isNew() {
		return Edges.isNew(edge);
	}

	public void violates(CellDependency cellDependency,
			LayeringRuntime layeringRuntime) {
	}

	public Element toElement() {

		Element edge = new Element("dependency");

		XmlUtil.addTextElement(edge, "source", this.edge.from);
		XmlUtil.addTextElement(edge, "target", this.edge.to);

		return edge;

	}

	public int getWeight() {
		return edge.getWeight();
	}

	@Override
	public String toString() {
		// This text also decides the sort order in compareTo.
		return edge.from + " (" + edge.getWeight() + ") " + edge.to;
	}

	/**
	 * Orders dependencies by their string form.
	 */
	public int compareTo(Object o) {

		// Compares the "from (weight) to" strings and clamps the result to -1, 0 or 1. Because the
		// comparison is textual, "a (10) b" sorts before "a (2) b".
		EdgeDependency ed = (EdgeDependency) o;

		int i = toString().compareTo(ed.toString());

		if (i > 0)
			return 1;
		if (i < 0)
			return -1;

		return 0;

	}

	public int getFlowCount() { return edge.getFromIndex(); }
	public int getMultiplicity() { return edge.getToIndex(); }

	public void setQualifier(String s) { this.qualifier = s; }
	public String getQualifier() { return this.qualifier; }

	public void setFlowCount(int i) { edge.setFromIndex(i); }
	public void setMultiplicity(int i) { edge.setToIndex(i); }

	public void setLabel(String s) { this.label = s; }
	public String getLabel() { return this.label; }

	public void setDescription(String s) { this.description = s; }
	public String getDescription() { return this.description; }

	public void setTooltip(String s) { this.tooltip = s; }
	public String getTooltip() { return this.tooltip; }

	public void setTitle(String s) { this.title = s; }
	public String getTitle() { return this.title; }

	/**
	 * A graph edge records no source lines, so both ends give 0 (unknown); the violation report
	 * writes such a line as 1.
	 */
	public int getFromLine() { return 0; }
	public int getToLine() { return 0; }

	
}
