/*
 * Holds assignments to be run in list order as one graph node, flagged as concurrent or not. The
 * constructors narrow down to the list form, which copies its argument, and addAssignments appends
 * more later.
 */
package ru.galrivex.retrascope.model.cfg;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.RangedVariable;

/**
 * A block of assignments in order. A concurrent block holds signal assignments.
 */
public final class BasicBlock extends CfgNode {
  /**
   * Mutable: addAssignments appends to it, and getAssignments hands out this very list.
   */
  private final List<Assignment> assignments = new ArrayList<>();
  private final boolean concurrent;

  /**
   * A single non-concurrent assignment to the whole variable.
   */
  public BasicBlock(final NodeVariable target, final Node value) {
    // The target is wrapped with no range, so the assignment covers the whole variable.
    this(new Assignment(new RangedVariable(target), value), false);
  }

  public BasicBlock(final Assignment assignment, final boolean concurrent) {
    this(List.of(assignment), concurrent);
  }

  public BasicBlock(final List<Assignment> assignments, final boolean concurrent) {
    // Copies the elements, so later changes to the caller's list are not seen here.
    this.assignments.addAll(assignments);
    this.concurrent = concurrent;
  }

  public List<Assignment> getAssignments() {
    return assignments;
  }

  public void addAssignments(final List<Assignment> newAssignments) {
    assignments.addAll(newAssignments);
  }

  public boolean isConcurrent() {
    return concurrent;
  }

  @Override
  public CfgNodeType getType() {
    return CfgNodeType.BASIC_BLOCK;
  }

  @Override
  public String toString() {
    return "BasicBlock" + assignments;
  }
}
