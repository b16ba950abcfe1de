// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.solver.constraint;

import ru.galrivex.fortress.expression.Node;

/**
 * A boolean formula whose free variables are the unknowns.
 */
public final class Constraint {
  private final Node formula;

  Constraint(final Node formula) {
    this.formula = formula;
  }

  Node getFormula() {
    return formula;
  }

  @Override
  public String toString() {
    return formula.toString();
  }
}
