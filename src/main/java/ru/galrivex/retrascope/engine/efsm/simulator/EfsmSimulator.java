package ru.galrivex.retrascope.engine.efsm.simulator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.Range;
import ru.galrivex.retrascope.model.basis.VariableDeclaration;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Transaction;

/**
 * Runs an EFSM. Expressions are evaluated by substituting the current values and asking the
 * solver, so the simulator agrees with the generators that solve the same expressions.
 */
public final class EfsmSimulator {
  private static final String RESULT_NAME = "result@simulator";

  private final Efsm efsm;
  private final Map<String, NodeValue> innerValues = new LinkedHashMap<>();
  private final Map<String, NodeValue> inputValues = new LinkedHashMap<>();
  private EfsmState currentState;
  private EfsmTransitionCoverage coverage;
  private EfsmTransition lastTraversedTransition;

  /**
   * Starts in the preinitial state.
   */
  public EfsmSimulator(final Efsm efsm) {
    this.efsm = efsm;
    reset();
  }

  public Efsm getStaticModel() {
    return efsm;
  }

  public EfsmState getCurrentState() {
    return currentState;
  }

  /**
   * Back to the preinitial state: inner variables at their initial values, inputs at their
   * type's default, coverage cleared.
   */
  public void reset() {
    currentState = Efsm.PREINITIAL_STATE;
    innerValues.clear();
    inputValues.clear();
    for (final Map.Entry<NodeVariable, Node> variable : efsm.getInnerVariables().entrySet()) {
      innerValues.put(variable.getKey().getName(), evaluate(variable.getValue()));
    }
    for (final Map.Entry<String, DataType> input : efsm.getInputDataTypes().entrySet()) {
      inputValues.put(input.getKey(), VariableDeclaration.getDefaultValue(input.getValue()));
    }
    coverage = new EfsmTransitionCoverage(efsm);
    lastTraversedTransition = null;
  }

  /**
   * Sets the inputs the transactions name; a later transaction wins. Other inputs keep their
   * values.
   */
  public void setInputValues(final List<Transaction> transactions) {
    for (final Transaction transaction : transactions) {
      for (final Map.Entry<String, NodeValue> value : transaction.getValues().entrySet()) {
        if (efsm.containsInput(value.getKey())) {
          inputValues.put(value.getKey(), value.getValue());
        }
      }
    }
  }

  /**
   * Fires the first candidate whose clocks are all among the events and whose guard holds: in the
   * preinitial state a reset guarded action, leading to the initial state, elsewhere an outgoing
   * transition, which is marked as covered.
   */
  public void processEvents(final EventList events) {
    lastTraversedTransition = null;
    if (currentState.equals(Efsm.PREINITIAL_STATE)) {
      for (final GuardedAction reset : efsm.getResetGuardedActions()) {
        if (isEnabled(reset, events)) {
          execute(reset);
          currentState = efsm.getInitialState();
          return;
        }
      }
      return;
    }
    for (final EfsmTransition transition : efsm.getOutgoingTransitions(currentState)) {
      if (isEnabled(transition.getGuardedAction(), events)) {
        execute(transition.getGuardedAction());
        currentState = transition.getDestinationState();
        coverage.markTransitionAsCovered(transition);
        lastTraversedTransition = transition;
        return;
      }
    }
  }

  /**
   * The transition taken by the last processEvents, or null when none fired.
   */
  public EfsmTransition getLastTraversedTransition() {
    return lastTraversedTransition;
  }

  public Map<String, NodeValue> getInnerValues() {
    return Collections.unmodifiableMap(innerValues);
  }

  /**
   * The transitions taken since the last reset or snapshot load.
   */
  public EfsmTransitionCoverage getCoverage() {
    return coverage;
  }

  public EfsmSimulationSnapshot makeSimulationSnapshot() {
    return new EfsmSimulationSnapshot(currentState, innerValues, inputValues, coverage, lastTraversedTransition);
  }

  public void loadSnapshot(final EfsmSimulationSnapshot snapshot) {
    currentState = snapshot.getState();
    innerValues.clear();
    innerValues.putAll(snapshot.getInnerValues());
    inputValues.clear();
    inputValues.putAll(snapshot.getInputValues());
    coverage = new EfsmTransitionCoverage(snapshot.getCoverage());
    lastTraversedTransition = snapshot.getLastTraversedTransition();
  }

  private boolean isEnabled(final GuardedAction guardedAction, final EventList events) {
    return events.getEvents().containsAll(guardedAction.getClocks())
        && evaluate(guardedAction.getGuard().toNode()).equals(NodeValue.newBoolean(true));
  }

  /**
   * Runs the assignments in order, each seeing the values the previous ones set.
   */
  private void execute(final GuardedAction guardedAction) {
    for (final Assignment assignment : guardedAction.getAction().getAssignments()) {
      final String name = assignment.getTarget().getVariableName();
      NodeValue value = evaluate(assignment.getValue());
      if (assignment.getTarget().isRanged()) {
        final Range range = assignment.getTarget().getRange();
        final int high = evaluate(range.getLeft()).getInteger().intValue();
        final int low = evaluate(range.getRight()).getInteger().intValue();
        final BitVector old = (BitVector) innerValues.get(name).getData().getValue();
        final BigInteger mask = BigInteger.ONE.shiftLeft(high - low + 1).subtract(BigInteger.ONE).shiftLeft(low);
        final BigInteger bits = ((BitVector) value.getData().getValue()).getValue().shiftLeft(low).and(mask);
        value = NodeValue.newBitVector(BitVector.valueOf(old.getValue().andNot(mask).or(bits), old.getSize()));
      }
      innerValues.put(name, value);
    }
  }

  /**
   * The value of the expression over the current values, read from the solver's model of
   * result = expression.
   */
  private NodeValue evaluate(final Node expression) {
    final List<NodeBinding.BoundVariable> bindings = new ArrayList<>();
    for (final NodeVariable variable : ExprUtils.getVariables(expression)) {
      final NodeValue value = innerValues.containsKey(variable.getName())
          ? innerValues.get(variable.getName()) : inputValues.get(variable.getName());
      if (value != null) {
        bindings.add(NodeBinding.bindVariable(variable, value));
      }
    }
    final Node ground = Transformer.substituteAllBindings(new NodeBinding(expression, bindings));
    if (ground instanceof NodeValue) {
      return (NodeValue) ground;
    }
    final NodeVariable result = new NodeVariable(RESULT_NAME, ground.getDataType());
    final SolverResult solution = ConstraintUtils.solve(
        ConstraintUtils.newConstraint(new NodeOperation(StandardOperation.EQ, result, ground)));
    for (final Variable variable : solution.getVariables()) {
      if (variable.getName().equals(RESULT_NAME)) {
        return new NodeValue(variable.getData());
      }
    }
    throw new IllegalStateException("Can't evaluate " + ground + ": " + solution.getErrors());
  }
}
