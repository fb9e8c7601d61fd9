/*
 * Holds a list of restructuring actions, a list of name mappings and a list of refactoring
 * descriptions, and reads and writes them as a JDOM "set" element. load checks the version
 * attribute, then reads the "namemap", "refactorings" and "action" children, and toXml writes the
 * same layout back. apply rebuilds the set from a model's stored element between history begin and
 * end calls, then rebuilds the refactoring list from the loaded actions. save stores toXml(false)
 * on the model, which is the element apply later reads. The actions field is public and the
 * getters return the live lists, so callers share the same list objects.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.MappableNode;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.builder.VirtualNode;
import com.miretra.logging.HeadwayLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * An ActionSet is a collection of {@link Action} items that apply to element in a model.
 */
public class ActionSet {
	
	/**
	 * Highest version that load accepts; a new set starts at this version.
	 */
	public static int maxVersion = 3;
	
	/**
	 * Starts at maxVersion and is replaced by the element's version attribute when load runs, so
	 * toXml writes back the version that was read.
	 */
	protected int version = maxVersion;
	
	protected boolean generated = false;
			
	protected boolean modelled = false;
	
	/**
	 * Holds the actions read by Chain.fromXml in load, plus any added through addAction or
	 * insertAction; toXml and apply treat each entry as an Action.
	 */
	public List actions = new ArrayList();
		
	// MapAction entries
	protected boolean applyMappings = true;
	/**
	 * Holds only MapAction objects, which getMapping casts back on each read.
	 */
	protected final List mappings = new ArrayList();
	
	// RefactoringEntry entries
	protected final List refactorings = new ArrayList();
	
	public ActionSet() {
		
	}	

	public ActionSet(Element setElem) {
		// Can throw IllegalStateException when the version is out of range, and
		// NumberFormatException when the version is not numeric.
		load(setElem);
	}
	
	protected void load(Element element) {
		
		String versionStr = element.getAttributeValue("version");
		// A missing attribute gives 0, which the next check rejects; a value that is not a number
		// makes parseInt throw before the range is checked.
		version = (versionStr == null) ? 0 : Integer.parseInt(versionStr);
		
		// The accepted range is 1 to maxVersion; with maxVersion 3, version="4" fails the second
		// check and version="0" fails this one.
		if(version < 1) {
			throw new IllegalStateException("action set (invalide) version conflict (" + version + "/" + maxVersion + ")");
		}

		if(version > maxVersion) {
			throw new IllegalStateException("action set (too new) version conflict (" + version + "/" + maxVersion + ")");
		}
				
		// MapAction entries
		mappings.clear();
		// The list is cleared first, so a reload replaces the old mappings; if the attribute is
		// missing, applyMappings keeps its earlier value.
		Element namemapElem = element.getChild("namemap");
		if(namemapElem != null) {
			
			String applyMapsStr = namemapElem.getAttributeValue("applyMappings");
			if(applyMapsStr != null) {
				// parseBoolean gives true only for "true" in any letter case; any other text turns
				// the mappings off.
				applyMappings = Boolean.parseBoolean(applyMapsStr);
			}
			
			Iterator it = namemapElem.getChildren("map").iterator();
			while(it.hasNext()) {
				MapAction m = new MapAction((Element)it.next());
				// The constructor only stores the element; load fills in from, xform and to.
				m.load();
				mappings.add(m);
			}
		}
		
		// Refactoring entries
		refactorings.clear();
		Element parent = element.getChild("refactorings");
		if(parent != null) {
			Iterator<Element> it = parent.getChildren("entry").iterator();
			while(it.hasNext()) {
				RefactoringEntry r = new RefactoringEntry(it.next());
				r.load();
				refactorings.add(r);
			}
		}
		
		// Action entries						
		Iterator it = element.getChildren("action").iterator();
		while(it.hasNext()) {
			Element actionElem = (Element)it.next();
			try {
				actions.add(Chain.fromXml(actionElem));
			} catch (Exception e) {
				// An action element that Chain.fromXml cannot read is logged and skipped, so the
				// elements after it still load.
				HeadwayLogger.warning(e.getMessage());
			}
		}
	}


    /**
     * When isForRecordedDiagram is true, only the version and the actions are written; the namemap
     * and refactorings are left out.
     */
    public Element toXml(boolean isForRecordedDiagram) {
        
        Element setElement = new Element("set");        
        setElement.setAttribute("version", "" + getVersion());
        
        //if not stored for a diagram
        if (!isForRecordedDiagram) {
      			
			// Mappings
			if (hasMappings()) { 
				Element namemap = new Element("namemap");
				// The flag is always written, so a reload cannot fall back to an earlier value.
				namemap.setAttribute("applyMappings", new Boolean(applyMappings).toString());
				
				setElement.getChildren().add(namemap);
				for(int i = 0; i < getMappingCount(); i++) {
					MapAction m = getMapping(i);
					// Each MapAction adds its own "map" child under namemap.
					m.toXml(namemap);
				}
			} 
			
			// Refactorings
			if (hasRefactorings()) {
				// This local variable hides the field of the same name, so the loop reads the
				// entries through this.refactorings.
				Element refactorings = new Element("refactorings");
				setElement.getChildren().add(refactorings);
				for(int i = 0; i < this.refactorings.size(); i++) {
					RefactoringEntry r = (RefactoringEntry)this.refactorings.get(i);
					r.toXml(refactorings);
				}
			}
        }
		
		// Actions
        
        for (Action action: (List<Action>) getActions()) {
            try {
                action.writeTo(setElement);
            } catch (Exception e) {
                // An action that fails to write is logged and left out, and the other actions are
                // still written.
                HeadwayLogger.info("[Warning] Failed to store restructuring " + action.toString() + " (" + e.getMessage() + ")");
            }        
        }
		
		return setElement;		
	}
    
 
	public int getVersion() {
		return version;
	}

	public boolean isEmpty() {
		// Only actions are counted, so a set that holds only mappings or refactorings is reported
		// as empty.
		return getActions().size() == 0;
	}
	
	/**
	 * The generated, modelled and applyMappings flags are left unchanged.
	 */
	public void clear() {
		this.actions.clear();
		this.mappings.clear();
		this.refactorings.clear();		
	}
	
	public final boolean isGenerated() {
		return generated;
	}
	
	public List getActions() {
		return this.actions;
	}

	public List getMappings() {
		return mappings;
	}

	public List getRefactorings() {
		return refactorings;
	}

	public final void addAction(Action a) {
		this.actions.add(a);
	}
	
	public final void insertAction(int index, Action a) {
		this.actions.add(index, a);
	}

	public final boolean isModelled() {
		return modelled;
	}

	public final void setModelled(boolean modelled) {
		this.modelled = modelled;
	}

	
	public final void setApplyMappings(boolean applyMappings) {
		this.applyMappings = applyMappings;
	}

	
	public final boolean isApplyMappings() {
		return applyMappings;
	}

	public boolean hasMappings() {
		return getMappingCount() > 0;
	}
	
	public boolean hasRefactorings() {
		return refactorings.size() > 0;
	}
	
	public int getMappingCount() {
		return this.mappings.size();
	}

	public MapAction getMapping(int i) {
		return (MapAction)this.mappings.get(i);
	}
	
	/**
	 * Synchronized on this set. The finally block makes sure history.end runs even when load
	 * throws, for example on a version conflict.
	 */
	synchronized public void apply(ModelComponent elements) {
		
		this.actions.clear();
		this.mappings.clear();
		this.refactorings.clear();
		
		try {
			elements.history.begin(elements);
			load(elements.getElement());
			// Drops the refactorings read from the stored XML; the list is rebuilt from the
			// actions just loaded.
			this.refactorings.clear();
			for (Action action: (List<Action>) getActions())
                collectActions(action);
		} finally {
			elements.history.end(elements);
		}
	}
	
	/**
	 * Keeps this set with the model, as the element that {@link #apply} reads back.
	 */
	public void save(ModelComponent model) {
		model.setElement(toXml(false));
	}

	/**
	 * Walks into a FlowStrategy's nested action set. For a strategy that holds a NodeAction and
	 * another strategy with a ModelAction, two entries are added; actions of any other type add
	 * nothing.
	 */
	private void collectActions(Action a) {
        
        if (a instanceof NodeAction || a instanceof ModelAction)
            refactorings.add(new RefactoringEntry(a.description));
        else if (a instanceof FlowStrategy) {
            for (Action sub : (List<Action>) ((FlowStrategy)a).actionSet.actions)
                collectActions(sub);
        }

	}
	
	private void recordChanges(Element2 parent) {
		
		if (!parent.isFolder()) {
			boolean exists = parent.exists();
			if(!exists && !(parent instanceof VirtualNode)) {
				refactorings.add(new RefactoringEntry("Remove " + parent.getOriginalName(true)));
				return;
			}
			if(exists) {						
			
				if (parent.hasChildren() && !parent.isAdded()) {
					if (parent.nameChanged(true) && !parent.pathChanged(true)) {
						MapAction map = new MapAction(
								parent.getOriginalName(true),
								((MappableNode)parent).getMappedName(true),
								parent.getName(true));
						if (!map.isIdentity())
							mappings.add(map);
					}
					else if (parent.pathChanged(true)) {
						MapAction map = new MapAction(
								parent.getOriginalName(true),
								((MappableNode)parent).getMappedName(true),
								parent.getName(true));
						if (!map.isIdentity())
							mappings.add(map);
					}
				}
						
				
				if(parent.isAdded()) {
					refactorings.add(new RefactoringEntry("Add " + parent.getOriginalName(true)));
				} else if(parent.isMoved() && !parent.getOriginalParent().isFolder()) {
					refactorings.add(
							new RefactoringEntry("Move " + parent.getOriginalName(true)
									+ " to " + parent.getName(true)));
				} else if(parent.isRenamed() && !parent.getOriginalParent().isFolder()) {
					refactorings.add(
							new RefactoringEntry("Rename " + parent.getOriginalName(true)
									+ " to " + parent.getName(true)));
				}
			}
		} 
		
		for (Element2 child : (List<Element2>) parent.getChildren()) {
			recordChanges(child);
		}
		if (parent.hasHiddenChildren()) {
			for (Element2 child : (List<Element2>) parent.getHiddenChildren()) {
				recordChanges(child);
			}
		}
		if (parent.getInterlinks() != null) {
			for (Element2 child : (List<Element2>) parent.getInterlinks()) {
				recordChanges(child);
			} 
		}
	}
	
}
