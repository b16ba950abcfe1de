package ru.galrivex.retrascope.model.cfg;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.basis.EventList;

/**
 * Waits on a list of events, and on a condition when one is given.
 */
public final class Wait extends CfgNode {
  private final EventList events;
  private final Node condition;

  public Wait(final EventList events) {
    this(events, null);
  }

  public Wait(final EventList events, final Node condition) {
    this.events = events;
    this.condition = condition;
  }

  @Override
  public CfgNodeType getType() {
    return CfgNodeType.WAIT;
  }

  @Override
  public String toString() {
    return "Wait(" + events + (condition != null ? ", " + condition : "") + ")";
  }
}
