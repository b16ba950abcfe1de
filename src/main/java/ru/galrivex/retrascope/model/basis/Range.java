/*
 * Holds a bit range as two expression nodes, with the high bound left and the low bound right.
 * Equality and hash compare both bounds through Objects, so null bounds are allowed. toString
 * prints the range as, for example, (7 downto 0).
 */
package ru.galrivex.retrascope.model.basis;

import java.util.Objects;

import ru.galrivex.fortress.expression.Node;

/**
 * A bit range: left is the high bound, right the low one.
 */
public final class Range {
  private final Node left;
  private final Node right;

  public Range(final Node left, final Node right) {
    this.left = left;
    this.right = right;
  }

  public Node getLeft() {
    return left;
  }

  public Node getRight() {
    return right;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof Range && Objects.equals(left, ((Range) other).left)
        && Objects.equals(right, ((Range) other).right);
  }

  @Override
  public int hashCode() {
    return Objects.hash(left, right);
  }

  @Override
  public String toString() {
    return "(" + left + " downto " + right + ")";
  }
}
