// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.solver.constraint;

import ru.galrivex.fortress.expression.Node;

public final class ConstraintCombiner {
  private ConstraintCombiner() {}

  public static Constraint makeConjunction(final Constraint first, final Constraint second) {
    return new Constraint(Node.AND(first.getFormula(), second.getFormula()));
  }
}
