package com.miretra.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The issues found by an operation, as a list that does not change.
 */
public class IssueCollection {

  private final List issues;

  public IssueCollection(List issues) {
    this.issues = Collections.unmodifiableList(new ArrayList(issues));
  }

  public List getIssues() {
    return issues;
  }
}
