/*
 * Orders the outgoing transitions of one state so that every not-yet-covered one is returned
 * before any covered one, picking randomly within each group and removing what it returns.
 * Coverage is read only in the constructor, so a transition that becomes covered later stays in
 * its original group.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

public final class SemiRandomEfsmTransitionChooser extends EfsmTransitionChooser {
  private final List<EfsmTransition> uncoveredTransitions;
  private final List<EfsmTransition> coveredTransitions;
  private final Random randomNumberGenerator;

  public SemiRandomEfsmTransitionChooser(Efsm efsm, EfsmState state, EfsmTransitionCoverage coverage, long seed) {
    randomNumberGenerator = new Random(seed);
    uncoveredTransitions = new ArrayList<>();
    coveredTransitions = new ArrayList<>();
    for (EfsmTransition transition : efsm.getOutgoingTransitions(state)) {
      if (coverage.isCovered(transition)) {
        coveredTransitions.add(transition);
      } else {
        uncoveredTransitions.add(transition);
      }
    }
  }

  @Override
  public EfsmTransition chooseNext() {
    // With two uncovered and three covered left, the next two calls draw from the uncovered list
    // and only the third turns to the covered one.
    if (!uncoveredTransitions.isEmpty()) {
      int chosenIndex = randomNumberGenerator.nextInt(uncoveredTransitions.size());
      return uncoveredTransitions.remove(chosenIndex);
    } else if (!coveredTransitions.isEmpty()) {
      int chosenIndex = randomNumberGenerator.nextInt(coveredTransitions.size());
      return coveredTransitions.remove(chosenIndex);
    } else {
      // Null only when both lists are empty, which matches hasNext returning false.
      return null;
    }
  }

  @Override
  public boolean hasNext() {
    return !uncoveredTransitions.isEmpty() || !coveredTransitions.isEmpty();
  }
}
