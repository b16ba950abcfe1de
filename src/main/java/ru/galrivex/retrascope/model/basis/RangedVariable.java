/*
 * Names a whole variable, or a bit range of it when range is non-null. Equality needs the same
 * variable and an equal range, so data and data(7 downto 0) differ.
 */
package ru.galrivex.retrascope.model.basis;

import java.util.Objects;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * A variable, or a range of its bits.
 */
public final class RangedVariable {
  private final NodeVariable variable;
  private final Range range;

  public RangedVariable(final NodeVariable variable) {
    this(variable, null);
  }

  public RangedVariable(final NodeVariable variable, final Range range) {
    this.variable = variable;
    this.range = range;
  }

  public NodeVariable getVariable() {
    return variable;
  }

  public String getVariableName() {
    return variable.getName();
  }

  public boolean isRanged() {
    return range != null;
  }

  public Range getRange() {
    return range;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof RangedVariable && variable.equals(((RangedVariable) other).variable)
        && Objects.equals(range, ((RangedVariable) other).range);
  }

  @Override
  public int hashCode() {
    // Hashes only the variable, so a whole variable and all its ranges share one hash; this stays
    // consistent with equals, which also needs equal variables.
    return variable.hashCode();
  }

  @Override
  public String toString() {
    // Appends the range to the name, for example data(7 downto 0).
    return range == null ? variable.getName() : variable.getName() + range;
  }
}
