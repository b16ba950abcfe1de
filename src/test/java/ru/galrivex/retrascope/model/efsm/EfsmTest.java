/*
 * Covers Efsm shortest-path search weighted by guard registers, and the call order of
 * EfsmModelWalker. The add helper registers a transition whose guard holds one "read > 0"
 * predicate for each node passed in, whose action assigns x := in, and which fires on a clk
 * positive edge. The walker test records visitor calls through a dynamic proxy, so the expected
 * list pins every callback name and its exact order.
 */
package ru.galrivex.retrascope.model.efsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.model.basis.RangedVariable;

public class EfsmTest {
  private final NodeVariable input = new NodeVariable("in", DataType.INTEGER);
  private final NodeVariable x = new NodeVariable("x", DataType.INTEGER);
  private final NodeVariable y = new NodeVariable("y", DataType.INTEGER);
  private final EfsmState a = new EfsmState("a");
  private final EfsmState b = new EfsmState("b");
  private final EfsmState c = new EfsmState("c");
  private final Efsm efsm = new Efsm("test");

  /**
   * With no reads the guard has an empty predicate list, as in the b -> c transition.
   */
  private EfsmTransition add(final EfsmState from, final EfsmState to, final Node... reads) {
    final List<Node> predicates = new ArrayList<>();
    for (final Node read : reads) {
      predicates.add(new NodeOperation(StandardOperation.GREATER, read, NodeValue.newInteger(0)));
    }
    final EfsmTransition transition = new EfsmTransition(from, to, new GuardedAction(new Guard(predicates),
        new Action(List.of(new Assignment(new RangedVariable(x), input))),
        List.of(new Event(new RangedVariable(new NodeVariable("clk", DataType.BIT_VECTOR(1))), EventType.POSITIVE_EDGE))));
    efsm.addTransition(transition);
    return transition;
  }

  @Test
  public void shortestPathWeighsGuardRegistersThenCountsTransitions() {
    // in is declared as an input, while x and y are not declared here, so among the guard reads
    // only x and y are not inputs.
    efsm.addInput(input, null);
    final EfsmTransition heavy = add(a, c, x, y, input);
    final EfsmTransition first = add(a, b, input);
    final EfsmTransition second = add(b, c);
    // The two-step route a -> b -> c reads only in, so it beats the direct heavy transition, whose
    // guard also reads x and y.
    assertEquals(List.of(first, second), efsm.getShortestPath(a, c, Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT));
    final EfsmTransition tied = add(a, c, x);
    // Adding a direct a -> c transition that reads only x makes that single transition the
    // expected answer.
    assertEquals(List.of(tied), efsm.getShortestPath(a, c, Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT));
    // A path from a state to itself is empty, and so is a path with no route: c has no outgoing
    // transitions.
    assertTrue(efsm.getShortestPath(a, a, Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT).isEmpty());
    assertTrue(efsm.getShortestPath(c, a, Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT).isEmpty());
    // Outgoing transitions keep insertion order, and heavy was added first.
    assertEquals(heavy, efsm.getOutgoingTransitions(a).get(0));
  }

  @Test
  public void walkerVisitsStatesThenEachTransitionWithItsParts() {
    efsm.setInitialState(a);
    add(a, b, x);
    final EfsmModel model = new EfsmModel();
    model.addEfsm(efsm);
    final List<String> calls = new ArrayList<>();
    // The proxy handler records each invoked method's name with its first two characters removed
    // and returns null for every call.
    final EfsmModelVisitor recorder = (EfsmModelVisitor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {EfsmModelVisitor.class}, (proxy, method, args) -> {
          calls.add(method.getName().substring(2));
          return null;
        });
    new EfsmModelWalker(recorder).start(model);
    // Both states are visited, each with its own Begin and End pair, before any transition. Inside
    // the transition the order is its event, then the guard with its one expression, then the
    // assignment with one expression.
    assertEquals(List.of("EfsmModelBegin", "EfsmBegin", "StateBegin", "StateEnd", "StateBegin", "StateEnd",
        "TransitionBegin", "GuardedActionBegin", "Event", "GuardBegin", "Expression", "GuardEnd",
        "AssignmentActionBegin", "AssignmentBegin", "Expression", "AssignmentEnd", "AssignmentActionEnd",
        "GuardedActionEnd", "TransitionEnd", "EfsmEnd", "EfsmModelEnd"), calls);
  }
}
