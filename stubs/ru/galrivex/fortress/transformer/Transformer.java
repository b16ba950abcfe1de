// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.transformer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeVariable;

/**
 * Substitutions that build new trees and never change their input.
 */
public final class Transformer {
  private Transformer() {}

  /**
   * Replaces every variable with the given name.
   */
  public static Node substitute(final Node expression, final String name, final Node replacement) {
    return replace(expression, v -> v.getName().equals(name) ? replacement : v);
  }

  /**
   * Replaces every bound variable by its value in one pass; inserted values are not visited.
   */
  public static Node substituteAllBindings(final NodeBinding binding) {
    final Map<NodeVariable, Node> values = new HashMap<>();
    for (final NodeBinding.BoundVariable bound : binding.getBindings()) {
      values.put(bound.getVariable(), bound.getValue());
    }
    return replace(binding.getExpression(), v -> values.getOrDefault(v, v));
  }

  private static Node replace(final Node expression, final Function<NodeVariable, Node> replacer) {
    if (expression instanceof NodeVariable) {
      return replacer.apply((NodeVariable) expression);
    }
    if (expression instanceof NodeOperation) {
      final NodeOperation operation = (NodeOperation) expression;
      final Node[] operands = new Node[operation.getOperandCount()];
      for (int i = 0; i < operands.length; ++i) {
        operands[i] = replace(operation.getOperand(i), replacer);
      }
      return new NodeOperation(operation.getOperationId(), operands);
    }
    return expression;
  }
}
