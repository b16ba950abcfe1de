package ru.galrivex.retrascope.model.basis;

import java.util.Objects;

import ru.galrivex.fortress.expression.Node;

/**
 * A bit range: young is the left (high) bound, old the right (low) one.
 */
public final class Range {
  private final Node young;
  private final Node old;

  public Range(final Node young, final Node old) {
    this.young = young;
    this.old = old;
  }

  public Node getYoung() {
    return young;
  }

  public Node getOld() {
    return old;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof Range && Objects.equals(young, ((Range) other).young)
        && Objects.equals(old, ((Range) other).old);
  }

  @Override
  public int hashCode() {
    return Objects.hash(young, old);
  }

  @Override
  public String toString() {
    return "(" + young + " downto " + old + ")";
  }
}
