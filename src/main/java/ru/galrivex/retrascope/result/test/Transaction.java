/*
 * Maps input names to values, keeping insertion order.
 */
package ru.galrivex.retrascope.result.test;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.galrivex.fortress.expression.NodeValue;

/**
 * Values of inputs, by name.
 */
public final class Transaction {
  private final Map<String, NodeValue> values = new LinkedHashMap<>();

  public void addVariable(final String name, final NodeValue value) {
    // Adding a name again replaces its value but keeps its first position.
    values.put(name, value);
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  public Map<String, NodeValue> getValues() {
    // A read-only view; later additions still show through it.
    return Collections.unmodifiableMap(values);
  }

  @Override
  public String toString() {
    // Prints like {a=v1, b=v2} in insertion order.
    return values.toString();
  }
}
