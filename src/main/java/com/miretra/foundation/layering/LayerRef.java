package com.miretra.foundation.layering;

import com.miretra.foundation.model.Element2;
import com.miretra.util.pattern.PatternException;

import java.util.ArrayList;
import java.util.List;

public class LayerRef implements Identifiable {
	private final String name;

	private final List items = new ArrayList();
	
	public LayerRef(String name) {
		this.name = name;
	}
	
	/**
	 * Here the result is always a new empty list, whatever system is given.
	 */
	public ArrayList resolve(LayeringSystem layeringSystem) throws PatternException {
		 return new ArrayList();
	}


	public boolean isTerminal() {
		return false;
	}

	/**
	 * Both getters hand out the live item list, so changes through them alter this reference.
	 */
	public Object getItems() {
		return items;
	}
	
	public Object getItems2() {
		return items;
	}
	
	public void addItem(Object item) {
		items.add(item);
	}
	
	public boolean hasNoItems() {
		return items.size()==0;
	}
	
	public String getDescription() {
		return null;
	}
		
	public Element2 getLayer() {
		return null;
	}

	public String getPattern() {
		return name;
	}

	public Element2 getModule() {
		return getLayer();
	}
    
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return name; 
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two refs are equal only when the names match, the item counts match and every item here
		// is in the other list. A ref with no items equals only itself.
		// Duplicate items are not counted separately.
		if (this == obj) {
			return true;
		}
		if(obj instanceof LayerRef) {
			final LayerRef member = (LayerRef)obj;
			
			//First compare the names as that should be much quicker than the filters
			if (name.equals(member.name)) {
				if (items.size()>0) {
					//Get the items on these
					final List items = (List)getItems();
					final List items2 = (List)member.getItems();
					if(items.size()==items2.size()) {
						for (int i=0;i<items.size();i++) {
							if(!items2.contains(items.get(i))) {
								return false;
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}
}
