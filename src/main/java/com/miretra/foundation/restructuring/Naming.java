package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;

import java.util.Iterator;

/**
 * Static helpers for the names of nodes among their siblings: finding a child by name and kind,
 * testing for clashes and making names unique within a parent.
 */
public class Naming {

	/**
	 * The children of parent by name and kind, as a scope for {@link #makeUnique}.
	 */
	public static NodeMap getScope(Element2 parent) {
		NodeMap scope = new NodeMap();
		for (Iterator i = parent.getChildren().iterator(); i.hasNext();)
			scope.putByName((Element2) i.next());
		return scope;
	}

	/**
	 * True if parent has a child other than ignore with this name and kind.
	 */
	public static boolean exists(Element2 parent, String name, String kind, Element2 ignore) {
		Element2 child = findChild(parent, name, kind);
		return child != null && child != ignore;
	}

	/**
	 * The child of parent with this name and, unless kind is null, this kind; null if none.
	 */
	public static Element2 findChild(Element2 parent, String name, String kind) {
		for (Iterator i = parent.getChildren().iterator(); i.hasNext();) {
			Element2 child = (Element2) i.next();
			if (child.getName(true).equals(name) && (kind == null || kind.equals(child.getKind())))
				return child;
		}
		return null;
	}

	/**
	 * The name itself if it is free in the scope, else the first free of name_2, name_3 and so on.
	 */
	public static String makeUnique(NodeMap scope, String name, String kind) {
		String candidate = name;
		for (int n = 2; scope.containsPrefixed(candidate, kind); n++)
			candidate = name + "_" + n;
		return candidate;
	}

	/**
	 * For a node about to join the scope: null if its name is free there, else a rename to a free
	 * name. Either way the scope then holds the name the node will have.
	 */
	public static RenameAction renameFor(Element2 node, NodeMap scope) {
		if (!scope.containsByName(node)) {
			scope.putByName(node);
			return null;
		}
		String newName = makeUnique(scope, node.getName(true), node.getKind());
		scope.putWithPrefix(newName, node);
		return new RenameAction(node, newName);
	}
}
