// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

import ru.galrivex.fortress.data.DataType;

/**
 * An immutable expression node; equal by structure.
 */
public abstract class Node {
  public static Node AND(final Node first, final Node second) {
    return new NodeOperation(StandardOperation.AND, first, second);
  }

  public abstract DataType getDataType();
}
