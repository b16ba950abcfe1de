/*
 * Pairs a variable or bit range with the edge on which it changes; equality and hash cover both
 * parts, so EventList treats the same variable with another edge as a different event.
 */
package ru.galrivex.retrascope.model.basis;

import java.util.Objects;

/**
 * A change of a variable; the type may be null when the edge is unknown.
 */
public final class Event {
  private final RangedVariable rangedVariable;
  private final EventType type;

  public Event(final RangedVariable rangedVariable, final EventType type) {
    this.rangedVariable = rangedVariable;
    this.type = type;
  }

  public RangedVariable getRangedVariable() {
    return rangedVariable;
  }

  public EventType getType() {
    return type;
  }

  @Override
  public boolean equals(final Object other) {
    // Types compare by identity, so two events on the same variable with null types are equal.
    return other instanceof Event && rangedVariable.equals(((Event) other).rangedVariable)
        && type == ((Event) other).type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(rangedVariable, type);
  }

  @Override
  public String toString() {
    // Prints the variable, an apostrophe and the type, for example clk'POSITIVE_EDGE, or clk'null
    // when the edge is unknown.
    return rangedVariable + "'" + type;
  }
}
