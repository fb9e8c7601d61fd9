/*
 * Describes a name mapping from a source name (from), through a transformed name (xform), to a
 * target name (to), and serves only as model data: apply, undo, execute and undoChanges all throw.
 * load reads it from an element and sets xform to from when xform is missing. It is written back
 * either as a standalone "map" child (toXml) or as action parameters (writeParams), and both leave
 * xform out when it equals from.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.ModelComponent;

import org.jdom.Element;

/**
 * MapAction represents the mapping from a Model element name to an Implementation element name.
 * 
 */

public class MapAction extends Action {

	static private String tagName = "map";

	private String from;
	private String xform;
	private String to;

	MapAction(Element element) {
		super(element);
	}

	MapAction(String from, String xform, String to) {
		super("Map " + xform + " to " + to);
		this.from = from;
        this.xform = xform;
		this.to = to;
		
		// Mappings built in code are marked modelled and generated, unlike those read by load.
		modelled = true;
		generated = true;
	}
	
	/**
	 * A mapping is an identity when the transformed name already equals the target; for example,
	 * xform "a.b" with to "a.b" is one.
	 */
	public boolean isIdentity() {

		if (xform.equals(to)) {
			return true;
		}

		return false;
	}

	public String getFrom() {
		return from;
	}

    public String getXform() {
        return xform;
    }

	public String getTo() {
		return to;
	}

	@Override
	public String validate() {
		// xform is not checked, because load sets it from from when it is missing.
		if(from == null || to == null) {
			return "From and To must be set at least";
		}

		return null;
	}

	@Override
	void load() {
		from = element.getAttributeValue("from");
        xform = element.getAttributeValue("xform");
        // A missing xform takes the value of from, so isIdentity and the description always have a
        // name to work with.
        if (xform == null)
            xform = from;
		to = element.getAttributeValue("to");
		description = "Map " + xform + " to " + to;
	}

	@Override
	public String apply(ModelComponent elements, int expectedHighestMappingID) throws Exception {
		throw new RuntimeException("RSActMap should only be used for modelling mappings");
	}

	@Override
	public String undo(int version, boolean simulate) throws Exception {
		throw new RuntimeException("RSActMap should only be used for modelling mappings");
	}

	@Override
	public Element toXml(Element parent) {
		Element e = new Element(tagName);
		parent.getChildren().add(e);
		e.setAttribute("from", from);
        // Leaving xform out when it equals from is enough, because load puts it back from from.
        if (!from.equals(xform))
            e.setAttribute("xform", xform);
		e.setAttribute("to", to);
		return e;
	}

	@Override
	String execute(ModelComponent root, int depth) throws Exception {
		throw new RuntimeException("RSActMap should only be used for modelling mappings");
	}

	@Override
	String undoChanges(int depth, boolean undo_) throws Exception {
		throw new RuntimeException("RSActMap should only be used for modelling mappings");
	}

	/**
	 * Written when the mapping is stored as an action; toXml writes the plain map form.
	 */
	@Override
	protected Element writeParams(Element action) {
		action.setAttribute("from", from);
		if (!from.equals(xform))
			action.setAttribute("xform", xform);
		action.setAttribute("to", to);
		return action;
	}

    @Override
    public String getType() {
        return tagName;
    }

}
