/*
 * Collects events in the order they were first added and skips any that equal one already held;
 * compatibleWith checks two lists for clashing edges on a variable.
 */
package ru.galrivex.retrascope.model.basis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ordered list of distinct events.
 */
public final class EventList {
  private final List<Event> events = new ArrayList<>();

  public void addEvents(final Collection<Event> newEvents) {
    for (final Event event : newEvents) {
      // Uses Event.equals, so adding clk'POSITIVE_EDGE twice keeps one copy, while
      // clk'NEGATIVE_EDGE is still added.
      if (!events.contains(event)) {
        events.add(event);
      }
    }
  }

  /**
   * Returns the backing list itself, so its changes are seen here and do not pass the duplicate
   * check.
   */
  public List<Event> getEvents() {
    return events;
  }

  /**
   * False when both lists hold events of one variable with different edges.
   */
  public boolean compatibleWith(final EventList other) {
    for (final Event event : events) {
      for (final Event otherEvent : other.events) {
        // Edges must match exactly: ANY_EDGE against POSITIVE_EDGE, or a null type against any
        // edge, makes the lists incompatible.
        if (event.getRangedVariable().equals(otherEvent.getRangedVariable())
            && event.getType() != otherEvent.getType()) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return events.toString();
  }
}
