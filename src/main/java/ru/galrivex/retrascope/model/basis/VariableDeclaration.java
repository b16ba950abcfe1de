package ru.galrivex.retrascope.model.basis;

import java.math.BigDecimal;
import java.math.BigInteger;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeValue;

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

  /**
   * The value a variable of the type holds when nothing sets it: false, 0 or all bits 0.
   */
  public static NodeValue getDefaultValue(final DataType type) {
    switch (type.getTypeId()) {
      case LOGIC_BOOLEAN:
        return NodeValue.newBoolean(false);
      case LOGIC_REAL:
        return new NodeValue(new Data(type, BigDecimal.ZERO));
      case BIT_VECTOR:
        return NodeValue.newBitVector(BitVector.valueOf(BigInteger.ZERO, type.getSize()));
      default:
        return new NodeValue(new Data(type, BigInteger.ZERO));
    }
  }
}
