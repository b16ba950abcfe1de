/*
 * Holds one edge of an EFSM: its source and destination states and the guarded action taken along
 * it. The fields are final, so the three parts are fixed once the transition is built.
 */
package ru.galrivex.retrascope.model.efsm;

/**
 * A transition; distinct transitions are never equal, even with the same parts.
 */
public final class EfsmTransition {
  private final EfsmState sourceState;
  private final EfsmState destinationState;
  private final GuardedAction guardedAction;

  public EfsmTransition(
      final EfsmState sourceState,
      final EfsmState destinationState,
      final GuardedAction guardedAction) {
    this.sourceState = sourceState;
    this.destinationState = destinationState;
    this.guardedAction = guardedAction;
  }

  public EfsmState getSourceState() {
    return sourceState;
  }

  public EfsmState getDestinationState() {
    return destinationState;
  }

  public GuardedAction getGuardedAction() {
    return guardedAction;
  }

  @Override
  public String toString() {
    // Combines the state ids with GuardedAction's own text, e.g. "s0 -> s1: [events] [guard] /
    // action".
    return sourceState + " -> " + destinationState + ": " + guardedAction;
  }
}
