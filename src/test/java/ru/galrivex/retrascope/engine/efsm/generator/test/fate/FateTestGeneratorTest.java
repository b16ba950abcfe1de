/*
 * Tests the FATE test generator. On the counter example, runs with sequence options and with
 * fate-plus directed generation must replay to full transition coverage, and an unknown directed
 * mode must be refused. Both modes must finish on an EFSM with a one-way step, and the random
 * generator's fallback must leave a caller's fixed vector empty. The step helper gives each
 * transition one guard predicate, optional assignments and a rising edge of a one-bit clk.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.engine.efsm.Replays;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Vector;

public class FateTestGeneratorTest {
  /**
   * Engine chain used by the launcher-based tests: the transformer, then the generator, in that
   * order.
   */
  private static final String CHAIN = "cgaa-efsm-transformer,efsm-fate-test-generator";

  @Test
  public void fateTestReplaysToFullCoverage() {
    // Two sequences, with length 4 as set by the options; every transition must still be taken on
    // replay.
    Replays.assertTestCoversEfsm(Replays.launchOnCounter("--engines", CHAIN, "--fate-sequences", "2", "--fate-length", "4"));
  }

  @Test
  public void fatePlusTestReplaysToFullCoverage() {
    // No sequence options are given here, only the directed mode.
    Replays.assertTestCoversEfsm(Replays.launchOnCounter("--engines", CHAIN, "--fate-directed", "fate-plus"));
  }

  @Test
  public void unknownDirectedGenerationIsRefused() {
    // other is not a known mode and must raise IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> Replays.launchOnCounter("--engines", CHAIN, "--fate-directed", "other"));
  }

  /**
   * x is counted up only from the one-way step a -> b on, so the guards x > 0 of a -> a and x < 0
   * of b -> b never hold: b's definitions of x may not serve to reach a, nor the step a -> b as a
   * loop to reach b.
   */
  @Test
  public void fateAndFatePlusFinishOnEfsmThatIsNotStronglyConnected() {
    final NodeVariable input = new NodeVariable("in", DataType.INTEGER);
    final NodeVariable x = new NodeVariable("x", DataType.INTEGER);
    final EfsmState a = new EfsmState("a");
    final EfsmState b = new EfsmState("b");
    final Efsm efsm = new Efsm("one_way");
    efsm.addInput(input, null);
    // x starts at 0, and the reset sets it to 0 again under an empty guard.
    efsm.addInnerVariable(x, NodeValue.newInteger(0));
    efsm.setInitialState(a);
    efsm.addResetGuardedAction(new GuardedAction(new Guard(List.of()),
        new Action(List.of(new Assignment(new RangedVariable(x), NodeValue.newInteger(0)))), List.of()));
    final Assignment countUp = new Assignment(new RangedVariable(x),
        new NodeOperation(StandardOperation.ADD, x, NodeValue.newInteger(1)));
    final Node inputPositive = new NodeOperation(StandardOperation.GREATER, input, NodeValue.newInteger(0));
    // a to a needs x > 0, but x is 0 whenever the EFSM is in a, so this transition can never fire.
    efsm.addTransition(step(a, a, new NodeOperation(StandardOperation.GREATER, x, NodeValue.newInteger(0))));
    efsm.addTransition(step(a, b, inputPositive, countUp));
    efsm.addTransition(step(b, b, inputPositive, countUp));
    // b to b with x < 0 never fires, since x only grows from 0.
    efsm.addTransition(step(b, b, new NodeOperation(StandardOperation.LESS, x, NodeValue.newInteger(0))));
    final EfsmModel model = new EfsmModel();
    model.addEfsm(efsm);
    // replay only checks that each sequence resets into a and that each later vector takes a
    // transition; the set it returns is not compared, as two transitions are dead.
    for (final String directed : List.of("fate", "fate-plus")) {
      // The generator gets its options as an Arguments entity keyed by Arguments.TYPE, beside the
      // model.
      Replays.replay(efsm, new FateTestGenerator().start(Map.of(
          Arguments.TYPE, new Arguments(new String[] {"--fate-directed", directed}), EfsmModel.TYPE, model)));
    }
  }

  /** No transition of a can be enabled, so the random generator falls back to the fixed inputs. */
  @Test
  public void fallbackToFixedInputsLeavesThemUnchanged() {
    final EfsmState a = new EfsmState("a");
    final Efsm efsm = new Efsm("stuck");
    efsm.addInput(new NodeVariable("in", DataType.INTEGER), null);
    efsm.setInitialState(a);
    efsm.addResetGuardedAction(new GuardedAction(new Guard(List.of()), new Action(List.of()), List.of()));
    // The only transition is guarded by false, so no input can enable it.
    efsm.addTransition(step(a, a, NodeValue.newBoolean(false)));
    final RandomFateGenerator generator = new RandomFateGenerator(efsm);
    final Vector fixed = new Vector();
    // fixInputs is handed an empty vector, which must still have no transactions after two steps
    // of the sequence.
    generator.fixInputs(fixed);
    final Iterator<Vector> sequence = generator.getNextSequenceIterator();
    sequence.next();
    sequence.next();
    assertTrue(fixed.getTransactions().isEmpty());
  }

  private static EfsmTransition step(final EfsmState from, final EfsmState to, final Node predicate,
      final Assignment... assignments) {
    // Each step fires on a rising edge of a one-bit clk.
    return new EfsmTransition(from, to, new GuardedAction(new Guard(List.of(predicate)), new Action(List.of(assignments)),
        List.of(new Event(new RangedVariable(new NodeVariable("clk", DataType.BIT_VECTOR(1))), EventType.POSITIVE_EDGE))));
  }
}
