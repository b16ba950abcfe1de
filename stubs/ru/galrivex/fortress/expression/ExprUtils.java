// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.galrivex.fortress.data.DataTypeId;

public final class ExprUtils {
  private ExprUtils() {}

  /**
   * The distinct free variables of the expression, in first-seen order.
   */
  public static Collection<NodeVariable> getVariables(final Node expression) {
    final Set<NodeVariable> variables = new LinkedHashSet<>();
    collectVariables(expression, variables);
    return variables;
  }

  private static void collectVariables(final Node expression, final Set<NodeVariable> variables) {
    if (expression instanceof NodeVariable) {
      variables.add((NodeVariable) expression);
    } else if (expression instanceof NodeOperation) {
      final NodeOperation operation = (NodeOperation) expression;
      for (int i = 0; i < operation.getOperandCount(); ++i) {
        collectVariables(operation.getOperand(i), variables);
      }
    }
  }

  /**
   * The constant true without operands, the operand itself for one, else their AND in order.
   */
  public static Node getConjunction(final Node... operands) {
    return operands.length == 0 ? NodeValue.newBoolean(true)
        : operands.length == 1 ? operands[0] : new NodeOperation(StandardOperation.AND, operands);
  }

  /**
   * The constant false without operands, the operand itself for one, else their OR in order.
   */
  public static Node getDisjunction(final Node... operands) {
    return operands.length == 0 ? NodeValue.newBoolean(false)
        : operands.length == 1 ? operands[0] : new NodeOperation(StandardOperation.OR, operands);
  }

  public static boolean isType(final DataTypeId typeId, final Node... nodes) {
    for (final Node node : nodes) {
      if (node.getDataType().getTypeId() != typeId) {
        return false;
      }
    }
    return true;
  }
}
