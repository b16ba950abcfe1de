// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

import java.util.Arrays;
import java.util.Objects;

import ru.galrivex.fortress.data.DataType;

/**
 * An operation over operands; the operands are not type-checked.
 */
public final class NodeOperation extends Node {
  private final Enum<?> operationId;
  private final Node[] operands;

  public NodeOperation(final Enum<?> operationId, final Node... operands) {
    this.operationId = operationId;
    this.operands = operands.clone();
  }

  public Enum<?> getOperationId() {
    return operationId;
  }

  public int getOperandCount() {
    return operands.length;
  }

  public Node getOperand(final int index) {
    return operands[index];
  }

  /**
   * Comparisons and connectives are boolean; BVEXTRACT(hi, lo, v) has hi - lo + 1 bits, BVCONCAT
   * the sum of its operands' widths; any other operation has its last operand's type.
   */
  @Override
  public DataType getDataType() {
    switch ((StandardOperation) operationId) {
      case ADD: case SUB: case MUL: case DIV: case MOD: case MINUS:
      case BVADD: case BVSUB: case BVAND: case BVOR: case BVXOR: case BVNOT:
        return operands[operands.length - 1].getDataType();
      case BVEXTRACT:
        return DataType.BIT_VECTOR(((NodeValue) operands[0]).getInteger().intValue()
            - ((NodeValue) operands[1]).getInteger().intValue() + 1);
      case BVCONCAT:
        return DataType.BIT_VECTOR(Arrays.stream(operands).mapToInt(o -> o.getDataType().getSize()).sum());
      default:
        return DataType.BOOLEAN;
    }
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof NodeOperation
        && operationId == ((NodeOperation) other).operationId
        && Arrays.equals(operands, ((NodeOperation) other).operands);
  }

  @Override
  public int hashCode() {
    return Objects.hash(operationId, Arrays.hashCode(operands));
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder("(").append(operationId);
    for (final Node operand : operands) {
      builder.append(' ').append(operand);
    }
    return builder.append(')').toString();
  }
}
