/*
 * Drives EfsmSimulator over one machine whose single transition idle -> busy needs input go to be
 * true and a clk positive edge, and increments inner variable n from 5. The instance initializer
 * wires the machine before every test, because JUnit creates a new test instance for each method.
 * The first test checks that a step needs both the guard and the clock event. The second checks
 * that a snapshot taken from one simulator can be loaded into another without the two sharing
 * state afterwards.
 */
package ru.galrivex.retrascope.engine.efsm.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Transaction;

public class EfsmSimulatorTest {
  private final NodeVariable go = new NodeVariable("go", DataType.BOOLEAN);
  private final NodeVariable n = new NodeVariable("n", DataType.INTEGER);
  /**
   * The clock is a 1-bit vector named clk, and only its positive edge triggers step.
   */
  private final Event tick = new Event(new RangedVariable(new NodeVariable("clk", DataType.BIT_VECTOR(1))),
      EventType.POSITIVE_EDGE);
  private final EfsmState idle = new EfsmState("idle");
  private final Efsm efsm = new Efsm("stepper");
  /**
   * The guard is the boolean variable go itself, and the action assigns n := n + 1. The transition
   * fires only when tick appears in the processed events.
   */
  private final EfsmTransition step = new EfsmTransition(idle, new EfsmState("busy"), new GuardedAction(
      new Guard(List.of(go)), new Action(List.of(new Assignment(new RangedVariable(n),
          new NodeOperation(StandardOperation.ADD, n, NodeValue.newInteger(1))))), List.of(tick)));

  {
    efsm.addInput(go, null);
    // Initial value 5 lets the assertions recognise exactly one step as the value 6.
    efsm.addInnerVariable(n, NodeValue.newInteger(5));
    efsm.setInitialState(idle);
    // A reset action with an empty guard and no events. The tests show that the first
    // processEvents call moves the simulator out of PREINITIAL_STATE into idle.
    efsm.addResetGuardedAction(new GuardedAction(new Guard(List.of()), new Action(List.of()), List.of()));
    efsm.addTransition(step);
  }

  /**
   * Wraps any number of events into an EventList; calling it with no arguments gives an empty
   * list.
   */
  private static EventList events(final Event... events) {
    final EventList list = new EventList();
    list.addEvents(List.of(events));
    return list;
  }

  /**
   * Feeds the input as a one-transaction list keyed by the variable name "go".
   */
  private void setGo(final EfsmSimulator simulator, final boolean value) {
    final Transaction transaction = new Transaction();
    transaction.addVariable("go", NodeValue.newBoolean(value));
    simulator.setInputValues(List.of(transaction));
  }

  @Test
  public void staysPutUnlessClocksHappenAndGuardHolds() {
    final EfsmSimulator simulator = new EfsmSimulator(efsm);
    assertEquals(Efsm.PREINITIAL_STATE, simulator.getCurrentState());
    // Even with no events, the first call performs the initial move into idle.
    simulator.processEvents(events());
    assertEquals(idle, simulator.getCurrentState());
    // A clock edge alone is not enough while go has no true value: the state stays idle and no
    // transition is recorded.
    simulator.processEvents(events(tick));
    assertEquals(idle, simulator.getCurrentState());
    assertNull(simulator.getLastTraversedTransition());
    setGo(simulator, true);
    // go is true now but no event is passed, so the state still does not change.
    simulator.processEvents(events());
    assertEquals(idle, simulator.getCurrentState());
    simulator.processEvents(events(tick));
    assertSame(step, simulator.getLastTraversedTransition());
    // Both conditions now hold, so step fires once and n goes from 5 to 6.
    assertEquals(NodeValue.newInteger(6), simulator.getInnerValues().get("n"));
  }

  @Test
  public void snapshotLoadsIntoAnotherSimulatorIndependently() {
    final EfsmSimulator first = new EfsmSimulator(efsm);
    first.processEvents(events());
    setGo(first, true);
    first.processEvents(events(tick));
    final EfsmSimulationSnapshot snapshot = first.makeSimulationSnapshot();
    // first is reset after the snapshot is taken, so the next assertions show that the snapshot
    // does not follow later changes to its source.
    first.reset();

    final EfsmSimulator second = new EfsmSimulator(efsm);
    // The loaded state covers the current state, the inner values, the coverage and the last
    // traversed transition.
    second.loadSnapshot(snapshot);
    assertEquals(step.getDestinationState(), second.getCurrentState());
    assertEquals(NodeValue.newInteger(6), second.getInnerValues().get("n"));
    assertTrue(second.getCoverage().isCovered(step));
    assertSame(step, second.getLastTraversedTransition());
    // Loading first's post-reset snapshot puts second back to PREINITIAL_STATE with n = 5.
    // Reloading the old snapshot into first afterwards leaves second untouched.
    second.loadSnapshot(first.makeSimulationSnapshot());
    first.loadSnapshot(snapshot);
    assertEquals(Efsm.PREINITIAL_STATE, second.getCurrentState());
    assertEquals(NodeValue.newInteger(5), second.getInnerValues().get("n"));
  }
}
