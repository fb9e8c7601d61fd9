package com.miretra.foundation.matrix;

import com.miretra.foundation.model.Element2;

/**
 * A header entry of a dependency matrix: the row and column of one model element (a leaf), or of
 * a group of entries (an assembly) whose members' rows it stands for.
 */
public class OrthogonalEdgeRouter extends Element2 {

  private final MatrixReference reference;

  private final MetricSource assembly;

  /**
   * An entry for one element.
   */
  public OrthogonalEdgeRouter(Element2 leaf) {
    super(leaf.getKey(), leaf.getName());
    this.reference = new MatrixReference(leaf);
    this.assembly = null;
  }

  /**
   * An entry for a group of entries.
   */
  public OrthogonalEdgeRouter(MetricSource assembly) {
    super(assembly.getKey(), assembly.getName());
    this.reference = null;
    this.assembly = assembly;
  }

  /**
   * This entry if it stands for one element; null for a group.
   */
  public OrthogonalEdgeRouter getLeaf() {
    return assembly == null ? this : null;
  }

  /**
   * The group of entries this entry stands for; null for a leaf.
   */
  public MetricSource getAssembly() {
    return assembly;
  }

  /**
   * The reference to the element of a leaf; null for a group.
   */
  public MatrixReference getReference() {
    return reference;
  }
}
