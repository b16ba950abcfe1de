/*
 * Tests three transition choosers by draining each one and comparing what it handed out.
 * Transitions are added to one shared EFSM with empty guards and actions. The random chooser must
 * give each of a's outgoing transitions exactly once. The semi-random one must give uncovered
 * transitions before covered ones, and the nearest-uncovered one must offer uncovered transitions
 * that leave the initial state or the target of a covered one.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

public class EfsmTransitionChooserTest {
  private final EfsmState a = new EfsmState("a");
  private final EfsmState b = new EfsmState("b");
  private final EfsmState c = new EfsmState("c");
  private final Efsm efsm = new Efsm("choosers");

  private EfsmTransition add(final EfsmState from, final EfsmState to) {
    final EfsmTransition transition = new EfsmTransition(from, to,
        new GuardedAction(new Guard(List.of()), new Action(List.of()), List.of()));
    efsm.addTransition(transition);
    return transition;
  }

  /**
   * Pulls until hasNext is false, then checks that one more chooseNext returns null rather than
   * repeating.
   */
  private static List<EfsmTransition> drain(final EfsmTransitionChooser chooser) {
    final List<EfsmTransition> chosen = new ArrayList<>();
    while (chooser.hasNext()) {
      chosen.add(chooser.chooseNext());
    }
    assertNull(chooser.chooseNext());
    return chosen;
  }

  @Test
  public void randomChooserHandsOutEachOutgoingTransitionOnce() {
    final Set<EfsmTransition> outgoing = Set.of(add(a, a), add(a, b), add(a, c));
    // b to a leaves b, so it must not be chosen from a.
    add(b, a);
    final List<EfsmTransition> chosen = drain(new RandomEfsmTransitionChooser(efsm, a, 7));
    assertEquals(3, chosen.size());
    // Only which transitions come out is compared, not their order.
    assertEquals(outgoing, new HashSet<>(chosen));
  }

  @Test
  public void semiRandomChooserGivesUncoveredTransitionsFirst() {
    final EfsmTransition covered = add(a, a);
    final EfsmTransition first = add(a, b);
    final EfsmTransition second = add(a, c);
    final EfsmTransitionCoverage coverage = new EfsmTransitionCoverage(efsm);
    coverage.markTransitionAsCovered(covered);
    final List<EfsmTransition> chosen = drain(new SemiRandomEfsmTransitionChooser(efsm, a, coverage, 3));
    // The two uncovered transitions come first in either order, and the covered self-loop comes
    // last.
    assertEquals(Set.of(first, second), new HashSet<>(chosen.subList(0, 2)));
    assertEquals(covered, chosen.get(2));
  }

  @Test
  public void nearestUncoveredChooserOffersTransitionsNextToCoveredOnes() {
    efsm.setInitialState(a);
    final EfsmTransition enteringB = add(a, b);
    final EfsmTransition fromInitial = add(a, a);
    final EfsmTransition afterCovered = add(b, c);
    add(c, a);
    final EfsmTransitionCoverage coverage = new EfsmTransitionCoverage(efsm);
    coverage.markTransitionAsCovered(enteringB);
    final NearestUncoveredEfsmTransitionChooser chooser = new NearestUncoveredEfsmTransitionChooser(efsm, coverage);
    // a to b is covered, so b to c and a's self-loop are offered; c to a starts at c, which no
    // covered transition reaches, and is not offered.
    assertEquals(Set.of(fromInitial, afterCovered), new HashSet<>(drain(chooser)));
    // The chooser stays empty once drained.
    assertFalse(chooser.hasNext());
  }
}
