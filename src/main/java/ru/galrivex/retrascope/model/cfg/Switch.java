package ru.galrivex.retrascope.model.cfg;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.basis.Event;

/**
 * Branches on a condition, or on an event; the other of the two is null.
 */
public final class Switch extends CfgNode {
  private final Node condition;
  private final Event event;

  public Switch(final Node condition) {
    this.condition = condition;
    this.event = null;
  }

  public Switch(final Event event) {
    this.condition = null;
    this.event = event;
  }

  public Node getCondition() {
    return condition;
  }

  public Event getEvent() {
    return event;
  }

  @Override
  public CfgNodeType getType() {
    return CfgNodeType.SWITCH;
  }

  @Override
  public String toString() {
    return "Switch(" + (event != null ? event : condition) + ")";
  }
}
