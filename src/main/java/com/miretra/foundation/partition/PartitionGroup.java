package com.miretra.foundation.partition;

import com.miretra.foundation.model.Element2;

/**
 * The members of a grouping in a {@link PartitionTree}; its children are {@link PartitionNode}s.
 */
public class PartitionGroup extends Element2 {

  PartitionGroup(String name) {
    super(name, name);
  }
}
