/*
 * Wraps a list of predicate expressions and builds their conjunction each time it is asked.
 */
package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;

/**
 * A conjunction of predicates; without predicates it is true.
 */
public final class Guard {
  private final List<Node> predicates;

  public Guard(final List<Node> predicates) {
    // The copy keeps later changes to the caller's list out of the guard; getPredicates returns
    // this copy itself.
    this.predicates = new ArrayList<>(predicates);
  }

  public List<Node> getPredicates() {
    return predicates;
  }

  public Node toNode() {
    return ExprUtils.getConjunction(predicates.toArray(new Node[0]));
  }

  public String getId() {
    // The id is the printed conjunction, so guards with the same predicates in the same order
    // share an id.
    return toNode().toString();
  }

  @Override
  public String toString() {
    return getId();
  }
}
