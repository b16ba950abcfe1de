/*
 * Tracks which transitions of one EFSM have been taken, keeping them in the order they were first
 * marked. It compares that set with the EFSM's transition collection to report full coverage, the
 * transitions still uncovered and a count summary. The copy constructor gives an independent set
 * over the same EFSM, so marks made on one copy never reach the other.
 */
package ru.galrivex.retrascope.engine.efsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.galrivex.retrascope.engine.basis.TestCoverage;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * The transitions of an EFSM covered so far.
 */
public final class EfsmTransitionCoverage implements TestCoverage {
  private final Efsm efsm;
  private final Set<EfsmTransition> covered;

  public EfsmTransitionCoverage(final Efsm efsm) {
    this.efsm = efsm;
    this.covered = new LinkedHashSet<>();
  }

  public EfsmTransitionCoverage(final EfsmTransitionCoverage other) {
    this.efsm = other.efsm;
    // A new set is built so that later marks on either object stay separate; only the EFSM
    // reference is shared.
    this.covered = new LinkedHashSet<>(other.covered);
  }

  /**
   * A null transition is ignored.
   */
  public void markTransitionAsCovered(final EfsmTransition transition) {
    if (transition != null) {
      covered.add(transition);
    }
  }

  public boolean isCovered(final EfsmTransition transition) {
    return covered.contains(transition);
  }

  @Override
  public boolean isFull() {
    // An EFSM without transitions counts as fully covered, since containsAll of an empty
    // collection holds.
    return covered.containsAll(efsm.getTransitions());
  }

  public Set<EfsmTransition> getCoveredTransitions() {
    return new LinkedHashSet<>(covered);
  }

  public Collection<EfsmTransition> getUncoveredTransitions() {
    final List<EfsmTransition> uncovered = new ArrayList<>(efsm.getTransitions());
    uncovered.removeAll(covered);
    return uncovered;
  }

  @Override
  public String toString() {
    return String.format("%d of %d transitions covered", covered.size(), efsm.getTransitions().size());
  }
}
