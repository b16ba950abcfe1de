package ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction;

import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * This class defines an interface for filtering nearest transitions of the current EFSM state.
 *
 */
public abstract class EfsmTransitionChooser {

  /**
   * Each subclass here hands out each candidate at most once, then null.
   */
  public abstract EfsmTransition chooseNext();

  public abstract boolean hasNext();
}
