/*
 * Tests Substitutor on a two-step path over one input, in, and one inner variable, x. backtrack
 * renames the input per step as in@0 and in@1, and rewrites later guards with earlier assignments.
 * The solved constraint is then split back into input values per step by deannotateInputs.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

public class SubstitutorTest {
  @Test
  public void backtrackAnnotatesInputsPerStepAndCarriesAssignmentsForward() {
    final NodeVariable in = new NodeVariable("in", DataType.INTEGER);
    final NodeVariable x = new NodeVariable("x", DataType.INTEGER);
    final Efsm efsm = new Efsm("path");
    efsm.addInput(in, null);
    final EfsmState a = new EfsmState("a");
    final EfsmTransition first = new EfsmTransition(a, a, new GuardedAction(
        new Guard(List.of(new NodeOperation(StandardOperation.GREATER, in, x))),
        new Action(List.of(new Assignment(new RangedVariable(x), new NodeOperation(StandardOperation.ADD, in, x)))),
        List.of()));
    final EfsmTransition second = new EfsmTransition(a, a, new GuardedAction(
        new Guard(List.of(new NodeOperation(StandardOperation.EQ, x, in))), new Action(List.of()), List.of()));

    final Node constraint = new Substitutor(efsm).backtrack(List.of(first, second));
    // first's guard in > x stays at step 0, and x keeps its plain name for its value before the
    // path. first's assignment x := in + x replaces x in second's guard, whose in becomes in@1.
    assertEquals("(AND (GREATER in@0 x) (EQ (ADD in@0 x) in@1))", constraint.toString());

    final Node bound = new NodeOperation(StandardOperation.AND, constraint,
        new NodeOperation(StandardOperation.EQ, x, NodeValue.newInteger(2)),
        new NodeOperation(StandardOperation.EQ, new NodeVariable("in@0", DataType.INTEGER), NodeValue.newInteger(3)));
    // With x = 2 and in@0 = 3, the guard 3 > 2 holds and in@1 must equal 3 + 2 = 5.
    final SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(bound));
    final Map<Integer, Map<String, Data>> inputs = Substitutor.deannotateInputs(result.getVariables());
    // Only the annotated input appears, grouped by step; x has no step suffix and is not in the
    // map.
    assertEquals(Map.of(0, Map.of("in", new Data(DataType.INTEGER, BigInteger.valueOf(3))),
        1, Map.of("in", new Data(DataType.INTEGER, BigInteger.valueOf(5)))), inputs);
    // Names without @ come back unchanged; otherwise the @ and the step number are dropped.
    assertEquals("x", Substitutor.deannotateName("x"));
    assertEquals("in", Substitutor.deannotateName("in@12"));
  }
}
