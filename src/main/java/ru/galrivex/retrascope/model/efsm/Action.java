/*
 * Holds an ordered list of assignments and names it by joining their strings, so two actions with
 * the same assignments in the same order get the same id.
 */
package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.galrivex.retrascope.model.basis.Assignment;

/**
 * Assignments run in order, each seeing the ones before it.
 */
public final class Action {
  private final List<Assignment> assignments;

  public Action(final List<Assignment> assignments) {
    // Copies the list, so the caller's later changes to it are not seen here.
    this.assignments = new ArrayList<>(assignments);
  }

  public List<Assignment> getAssignments() {
    return assignments;
  }

  public String getId() {
    // For example, [a := 1, b := a] gives the id a := 1; b := a.
    return assignments.stream().map(Assignment::toString).collect(Collectors.joining("; "));
  }

  @Override
  public String toString() {
    return getId();
  }
}
