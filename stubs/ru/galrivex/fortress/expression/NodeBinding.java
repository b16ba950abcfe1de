// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * An expression together with values bound to some of its variables.
 */
public final class NodeBinding {
  private final Node expression;
  private final List<BoundVariable> bindings;

  public NodeBinding(final Node expression, final List<BoundVariable> bindings) {
    this.expression = expression;
    this.bindings = new ArrayList<>(bindings);
  }

  public static BoundVariable bindVariable(final NodeVariable variable, final Node value) {
    return new BoundVariable(variable, value);
  }

  public Node getExpression() {
    return expression;
  }

  public List<BoundVariable> getBindings() {
    return bindings;
  }

  public static final class BoundVariable {
    private final NodeVariable variable;
    private final Node value;

    private BoundVariable(final NodeVariable variable, final Node value) {
      this.variable = variable;
      this.value = value;
    }

    public NodeVariable getVariable() {
      return variable;
    }

    public Node getValue() {
      return value;
    }
  }
}
