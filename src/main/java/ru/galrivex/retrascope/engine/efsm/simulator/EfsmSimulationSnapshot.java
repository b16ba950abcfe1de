/*
 * Immutable record of one simulator moment: the state, inner and input values, coverage and last
 * traversed transition. The constructor copies the maps and the coverage, so later changes to the
 * simulator never alter a saved snapshot. The getters are package-private, for code in this
 * package to read back when restoring.
 */
package ru.galrivex.retrascope.engine.efsm.simulator;

import java.util.Map;

import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * An immutable copy of a simulator's state, variable values, coverage and last transition; it
 * loads into any simulator of the same EFSM.
 */
public final class EfsmSimulationSnapshot {
  private final EfsmState state;
  private final Map<String, NodeValue> innerValues;
  private final Map<String, NodeValue> inputValues;
  private final EfsmTransitionCoverage coverage;
  private final EfsmTransition lastTraversedTransition;

  EfsmSimulationSnapshot(
      final EfsmState state,
      final Map<String, NodeValue> innerValues,
      final Map<String, NodeValue> inputValues,
      final EfsmTransitionCoverage coverage,
      final EfsmTransition lastTraversedTransition) {
    this.state = state;
    // Map.copyOf gives unmodifiable maps and throws NullPointerException on any null key or value.
    this.innerValues = Map.copyOf(innerValues);
    this.inputValues = Map.copyOf(inputValues);
    this.coverage = new EfsmTransitionCoverage(coverage);
    this.lastTraversedTransition = lastTraversedTransition;
  }

  EfsmState getState() {
    return state;
  }

  Map<String, NodeValue> getInnerValues() {
    return innerValues;
  }

  Map<String, NodeValue> getInputValues() {
    return inputValues;
  }

  EfsmTransitionCoverage getCoverage() {
    return coverage;
  }

  EfsmTransition getLastTraversedTransition() {
    return lastTraversedTransition;
  }
}
