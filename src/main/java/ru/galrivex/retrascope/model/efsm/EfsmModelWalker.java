package ru.galrivex.retrascope.model.efsm;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;

/**
 * Walks a model: each EFSM between onEfsmBegin and onEfsmEnd, its states once each, then its
 * transitions, each with its guarded action: clock events, guard predicates, then assignments.
 * Reset guarded actions are not transitions and are not walked.
 */
public final class EfsmModelWalker {
  private final EfsmModelVisitor visitor;

  public EfsmModelWalker(final EfsmModelVisitor visitor) {
    this.visitor = visitor;
  }

  public void start(final EfsmModel model) {
    visitor.onEfsmModelBegin(model);
    for (final Efsm efsm : model.getEfsms()) {
      visitor.onEfsmBegin(efsm);
      for (final EfsmState state : efsm.getStates()) {
        visitor.onStateBegin(state);
        visitor.onStateEnd(state);
      }
      for (final EfsmTransition transition : efsm.getTransitions()) {
        visitor.onTransitionBegin(transition);
        visit(transition.getGuardedAction());
        visitor.onTransitionEnd(transition);
      }
      visitor.onEfsmEnd(efsm);
    }
    visitor.onEfsmModelEnd(model);
  }

  private void visit(final GuardedAction guardedAction) {
    visitor.onGuardedActionBegin(guardedAction);
    for (final Event clock : guardedAction.getClocks()) {
      visitor.onEvent(clock);
    }
    visitor.onGuardBegin(guardedAction.getGuard());
    for (final Node predicate : guardedAction.getGuard().getPredicates()) {
      visitor.onExpression(predicate);
    }
    visitor.onGuardEnd(guardedAction.getGuard());
    visitor.onAssignmentActionBegin(guardedAction.getAction());
    for (final Assignment assignment : guardedAction.getAction().getAssignments()) {
      visitor.onAssignmentBegin(assignment);
      visitor.onExpression(assignment.getValue());
      visitor.onAssignmentEnd(assignment);
    }
    visitor.onAssignmentActionEnd(guardedAction.getAction());
    visitor.onGuardedActionEnd(guardedAction);
  }
}
