/*
 * Callbacks that EfsmModelWalker invokes while walking a model. Each Begin/End pair brackets the
 * callbacks of the parts nested inside it, so a visitor can track the current EFSM, transition or
 * guard between those calls.
 */
package ru.galrivex.retrascope.model.efsm;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;

public interface EfsmModelVisitor {
  void onEfsmModelBegin(EfsmModel efsmModel);

  void onEfsmModelEnd(EfsmModel efsmModel);

  void onEfsmBegin(Efsm efsm);

  void onEfsmEnd(Efsm efsm);

  void onStateBegin(EfsmState state);

  void onStateEnd(EfsmState state);

  /**
   * Called for each transition only after all of the EFSM's states have been visited; the guarded
   * action's callbacks fall between this call and onTransitionEnd.
   */
  void onTransitionBegin(EfsmTransition transition);

  void onTransitionEnd(EfsmTransition transition);

  void onGuardedActionBegin(GuardedAction guardedAction);

  void onGuardedActionEnd(GuardedAction guardedAction);

  void onEvent(Event event);

  void onGuardBegin(Guard guard);

  void onGuardEnd(Guard guard);

  void onAssignmentActionBegin(Action action);

  void onAssignmentActionEnd(Action action);

  void onAssignmentBegin(Assignment assignment);

  void onAssignmentEnd(Assignment assignment);

  /**
   * Receives both guard predicates and assignment values; a visitor tells them apart by which
   * guard or assignment callback is open.
   */
  void onExpression(Node expression);
}
