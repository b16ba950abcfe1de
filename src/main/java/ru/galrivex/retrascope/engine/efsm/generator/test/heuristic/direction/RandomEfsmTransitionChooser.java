/*
 * Returns the outgoing transitions of one state in random order, each listed transition once,
 * drawn without replacement from a private copy of the list. A fixed seed makes the order
 * repeatable: the same model, state and seed give the same sequence.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

public final class RandomEfsmTransitionChooser extends EfsmTransitionChooser {
  private final List<EfsmTransition> possibleTransitions;
  private final Random randomNumberGenerator;

  public RandomEfsmTransitionChooser(Efsm efsm, EfsmState state, long seed) {
    possibleTransitions = new ArrayList<>(efsm.getOutgoingTransitions(state));
    randomNumberGenerator = new Random(seed);
  }

  @Override
  public EfsmTransition chooseNext() {
    if (possibleTransitions.isEmpty()) {
      return null;
    }
    // nextInt(size) gives an index from 0 to size-1, so with three transitions left it picks 0, 1
    // or 2.
    int chosenIndex = randomNumberGenerator.nextInt(possibleTransitions.size());
    EfsmTransition chosenTransition = possibleTransitions.get(chosenIndex);
    possibleTransitions.remove(chosenIndex);
    return chosenTransition;
  }

  @Override
  public boolean hasNext() {
    return !possibleTransitions.isEmpty();
  }
}
