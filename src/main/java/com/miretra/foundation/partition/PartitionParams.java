package com.miretra.foundation.partition;

/**
 * How a {@link PartitionTree} groups the nodes of a graph: by tangle (the nodes of a cycle go
 * together) and by level (the nodes at the same distance from the bottom go together).
 */
public class PartitionParams {

  public final boolean byLevel;

  public final boolean byTangle;

  public PartitionParams(boolean byLevel, boolean byTangle) {
    this.byLevel = byLevel;
    this.byTangle = byTangle;
  }
}
