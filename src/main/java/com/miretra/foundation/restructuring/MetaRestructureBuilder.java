/*
 * Builds restructuring structure: plain apply always throws, and Chain is the only supported type
 * it offers. replaceBuilderKeys goes through every model node that was built by a NodeBuilder,
 * registers it by group, computes a name-based key and registers it by name. If that key is a
 * duplicate, the builder object itself becomes the key, and the failure is logged when that is
 * also taken.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Model;
import com.miretra.foundation.model.Node;
import com.miretra.foundation.model.builder.BuiltNode;
import com.miretra.foundation.model.builder.CompositeBuilder;
import com.miretra.foundation.model.builder.NestedBuilder;
import com.miretra.foundation.model.builder.NodeBuilder;
import com.miretra.foundation.model.builder.StructureBuilder;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.keys.DuplicateKeyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MetaRestructureBuilder extends StructureBuilder {
		
	public MetaRestructureBuilder(CompositeBuilder parent) {
		super(parent);		
	}
	
	// This builder should not be used in standard artifacts
	@Override
	public void apply(Model elements) {
		throw new RuntimeException("Cannot invoke " + "apply on MetaRestructureBuilder. Use with MixedStructureBuilder.");		
	}
	
	public List getSupportedTypes() {
		// Contains one Chain instance, made by Chain.create.
		List l = new ArrayList();
		l.add(Chain.create());
		return l;
	}
	
	/**
	 * Re-keys every built node from its name, falling back to its builder
	 * as key when the new key is a duplicate.
	 */
	public void replaceBuilderKeys(Model elements) {
		
		for(Node e : (Collection<Node>) elements.getElements()) {
			Object builder = e.getBuilder();
			if(builder instanceof NodeBuilder && e instanceof BuiltNode) {
				// Primary nodes get a key from keyFor and group nodes get one from defaultKeyFor;
				// other built nodes are skipped.
				if(((BuiltNode)e).isPrimary()) {
					elements.getNodeMap().putByGroup(e);
					// The key below is built from this name, read before any resetName or
					// updateName call in the branches.
					String name = e.getName(false);
					// For a nested node inside a group with the same short name, the last segment
					// is removed; with separator '/', "lib/util/util" becomes "lib/util".
					if((e.getParent() instanceof BuiltNode && ((BuiltNode)e.getParent()).isGroup())
							&& e.getParent().getShortName(false).equals(e.getShortName(false))
							&& builder instanceof NestedBuilder) {
						if(name.lastIndexOf(scheme.getSeparator()) > -1) {
							name = name.substring(0, name.lastIndexOf(scheme.getSeparator()));
						}
					} else if(e.getParent().isRoot() && name.equals("(default)")
							&& builder instanceof NestedBuilder) {
						// The name was read before this reset, so the key is still built from
						// "(default)".
						e.resetName();
					} else {						
						((BuiltNode)e).updateName();
					}
					try {
						e.setKey(keyFor(elements.getElement(), name));
						elements.getNodeMap().putByName(e);
					} catch (DuplicateKeyException e1) {
						try {
							// Falls back to the builder object as the key when the name-based key
							// is already in use.
							e.setKey(builder);
							elements.getNodeMap().putByName(e);
						} catch (DuplicateKeyException e2) {
							HeadwayLogger.warning("Failed to replace builder key: " + builder + " in " + getClass().toString());
						}
					}
				} else if(((BuiltNode)e).isGroup()) {
					elements.getNodeMap().putByGroup(e);
					try {
						e.setKey(defaultKeyFor(elements.getElement(), e.getName(false)));
						elements.getNodeMap().putByName(e);
					} catch (DuplicateKeyException e1) {
						try {
							e.setKey(builder);
							elements.getNodeMap().putByName(e);
						} catch (DuplicateKeyException e2) {
							HeadwayLogger.warning("Failed to replace builder key: " + builder + " in " + getClass().toString());
						}
					}
				}
			}
		}
	}
}
