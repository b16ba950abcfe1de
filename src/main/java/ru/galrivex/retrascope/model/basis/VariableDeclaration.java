package ru.galrivex.retrascope.model.basis;

import ru.galrivex.fortress.expression.Node;

/**
 * The initial value of a declared variable and its invariant (null when there is none).
 */
public final class VariableDeclaration {
  private final Node initValue;
  private final Node invariant;

  public VariableDeclaration(final Node initValue, final Node invariant) {
    this.initValue = initValue;
    this.invariant = invariant;
  }

  public Node getInitValue() {
    return initValue;
  }

  public Node getInvariant() {
    return invariant;
  }
}
