/*
 * Marker with no members, implemented by CellMetaNode and CellEntityNode.
 */
package com.miretra.foundation.layering.runtime;

public interface CellNode {

}
