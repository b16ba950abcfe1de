package ru.galrivex.retrascope.model.cfg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.galrivex.fortress.expression.NodeValue;

/**
 * A branch of a switch, taken when the switch's condition has one of the values.
 */
public final class Case extends CfgNode {
  private final List<NodeValue> values;

  public Case(final NodeValue value) {
    this(List.of(value));
  }

  public Case(final Collection<NodeValue> values) {
    this.values = new ArrayList<>(values);
  }

  public List<NodeValue> getValues() {
    return values;
  }

  @Override
  public CfgNodeType getType() {
    return CfgNodeType.CASE;
  }

  @Override
  public String toString() {
    return "Case" + values;
  }
}
