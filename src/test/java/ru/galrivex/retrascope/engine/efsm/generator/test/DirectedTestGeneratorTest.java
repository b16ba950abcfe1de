/*
 * Tests the directed test generator end to end on the counter example, and its EfsmAnalyser on a
 * small hand-built EFSM. The analyser's EFSM runs a to b to c and back to a, with a self-loop on
 * b. In it, clear sets n to 0, count adds 1 while n < 3, and the target transition out of c needs
 * n = 3.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.engine.efsm.Replays;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

public class DirectedTestGeneratorTest {
  @Test
  public void directedTestReplaysToFullCoverage() {
    // Loop limit 2 is passed to the generator, and the replay must still take every transition.
    Replays.assertTestCoversEfsm(Replays.launchOnCounter(
        "--engines", "cgaa-efsm-transformer,efsm-directed-test-generator", "--directed-loop-limit", "2"));
  }

  @Test
  public void analyserFindsDefinitionPathsAndLoops() {
    final NodeVariable n = new NodeVariable("n", DataType.INTEGER);
    final EfsmState a = new EfsmState("a");
    final EfsmState b = new EfsmState("b");
    final EfsmState c = new EfsmState("c");
    final Efsm efsm = new Efsm("loops");
    final EfsmTransition clear = transition(efsm, a, b, NodeValue.newBoolean(true), NodeValue.newInteger(0));
    final EfsmTransition count = transition(efsm, b, b, new NodeOperation(StandardOperation.LESS, n, NodeValue.newInteger(3)),
        new NodeOperation(StandardOperation.ADD, n, NodeValue.newInteger(1)));
    final EfsmTransition leave = transition(efsm, b, c, NodeValue.newBoolean(true), null);
    final EfsmTransition target = transition(efsm, c, a, new NodeOperation(StandardOperation.EQ, n, NodeValue.newInteger(3)), null);

    final EfsmAnalyser analyser = new EfsmAnalyser(efsm);
    // Each definition path of target starts at a transition that assigns n (clear or count) and
    // goes on through leave to c, target's source.
    assertEquals(List.of(List.of(clear, leave), List.of(count, leave)), List.copyOf(analyser.getDefinitionPaths(target)));
    // One set of loops for each definition path, in the same order: for clear, the cycle clear,
    // leave, target back to a; for count, the self-loop count alone.
    assertEquals(List.of(Set.of(List.of(clear, leave, target)), Set.of(List.of(count))),
        List.copyOf(analyser.getLoopDefinitionPaths(target)));
    // leave's guard is just true and reads no variable, and its path list is empty.
    assertEquals(List.of(), List.copyOf(analyser.getDefinitionPaths(leave)));
  }

  private static EfsmTransition transition(final Efsm efsm, final EfsmState from, final EfsmState to,
      final Node guard, final Node counterValue) {
    // A null counterValue gives a transition without assignments; otherwise the transition assigns
    // the value to n.
    final List<Assignment> assignments = counterValue == null ? List.of()
        : List.of(new Assignment(new RangedVariable(new NodeVariable("n", DataType.INTEGER)), counterValue));
    final EfsmTransition transition = new EfsmTransition(from, to,
        new GuardedAction(new Guard(List.of(guard)), new Action(assignments), List.of()));
    efsm.addTransition(transition);
    return transition;
  }
}
