/*
 * Collects, once at construction, the uncovered transitions that start either in the initial state
 * or in a state entered by some covered transition, then hands them out one at a time until none
 * remain. The set is not refreshed afterwards, and chooseNext removes what it returns, so each
 * transition is given at most once, in hash-set iteration order rather than any ranked order.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * This class implements a transition chooser that gives the nearest uncovered transitions of the model.
 *
 */
public class NearestUncoveredEfsmTransitionChooser extends EfsmTransitionChooser {
  /**
   * Being a set, it stores a transition once even when it qualifies both ways or through several
   * covered transitions.
   */
  private final Set<EfsmTransition> possibleTransitions = new HashSet<>();

  public NearestUncoveredEfsmTransitionChooser(Efsm efsm, EfsmTransitionCoverage coverage) {
    for (EfsmTransition uncoveredTransition : coverage.getUncoveredTransitions()) {
      if (uncoveredTransition.getSourceState().equals(efsm.getInitialState())) {
        possibleTransitions.add(uncoveredTransition);
      }
      for (EfsmTransition previousTransition : efsm.getIncomingTransitions(uncoveredTransition.getSourceState())) {
        if (coverage.getCoveredTransitions().contains(previousTransition)) {
          possibleTransitions.add(uncoveredTransition);
        }
      }
    }
  }

  @Override
  public EfsmTransition chooseNext() {
    if (possibleTransitions.isEmpty()) {
      return null;
    }
    Iterator<EfsmTransition> iterator = possibleTransitions.iterator();
    EfsmTransition nextTransition = iterator.next();
    iterator.remove();
    return nextTransition;
  }

  @Override
  public boolean hasNext() {
    return !possibleTransitions.isEmpty();
  }
}
