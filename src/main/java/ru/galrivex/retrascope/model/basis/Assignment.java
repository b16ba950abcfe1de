/*
 * Holds one assignment of an expression node to a variable or to a bit range of it; toString
 * prints it as target := value, and Action joins these strings into its id.
 */
package ru.galrivex.retrascope.model.basis;

import ru.galrivex.fortress.expression.Node;

public final class Assignment {
  private final RangedVariable target;
  private final Node value;

  public Assignment(final RangedVariable target, final Node value) {
    this.target = target;
    this.value = value;
  }

  public RangedVariable getTarget() {
    return target;
  }

  public Node getValue() {
    return value;
  }

  @Override
  public String toString() {
    return target + " := " + value;
  }
}
