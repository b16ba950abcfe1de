/*
 * Bundles a guard, an action and the clock events that trigger them; EfsmModelWalker visits the
 * clocks, then the guard, then the action.
 */
package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.retrascope.model.basis.Event;

/**
 * An action that runs when all its clock events happen and its guard holds.
 */
public final class GuardedAction {
  private final Guard guard;
  private final Action action;
  private final List<Event> clocks;

  public GuardedAction(final Guard guard, final Action action, final List<Event> clocks) {
    this.guard = guard;
    this.action = action;
    // Only the clock list is copied; the guard and the action are kept by reference.
    this.clocks = new ArrayList<>(clocks);
  }

  public Guard getGuard() {
    return guard;
  }

  public Action getAction() {
    return action;
  }

  public List<Event> getClocks() {
    return clocks;
  }

  @Override
  public String toString() {
    // Prints the clock list in brackets, then the guard in brackets, then a slash and the action.
    return clocks + " [" + guard + "] / " + action;
  }
}
