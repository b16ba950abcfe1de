/*
 * Builds and queries an extended finite state machine. States gather from setInitialState and from
 * both ends of each added transition, in first-seen order. Incoming, outgoing, reachability and
 * shortest-path queries scan the transition list in insertion order. Inputs keep their data types
 * in add order, with their optional invariants kept alongside, and inner variables keep their
 * initial value nodes. Reset guarded actions are stored apart from the transitions, so the graph
 * searches never follow them.
 */
package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;

/**
 * An extended finite state machine. Its inputs carry optional invariants; its inner variables
 * start at their initial values. The reset guarded
 * actions lead from PREINITIAL_STATE to the initial state and are not transitions.
 */
public final class Efsm {
  /**
   * Shared by every machine; no method here adds it to a machine's states.
   */
  public static final EfsmState PREINITIAL_STATE = new EfsmState("PREINITIAL");

  public enum TransitionWeightBasis {
    /** A transition weighs 1 plus the number of distinct non-input variables its guard reads. */
    GUARD_REGISTER_AMOUNT
  }

  private final String name;
  /**
   * Keeps first-seen order and holds each state once, however many transitions name it.
   */
  private final Set<EfsmState> states = new LinkedHashSet<>();
  private final List<EfsmTransition> transitions = new ArrayList<>();
  /**
   * Kept out of transitions, so neither reachability nor path searches use them.
   */
  private final List<GuardedAction> resetGuardedActions = new ArrayList<>();
  private final Map<String, DataType> inputs = new LinkedHashMap<>();
  /**
   * Holds entries only for inputs given a non-null invariant.
   */
  private final Map<String, Node> invariants = new HashMap<>();
  private final Map<NodeVariable, Node> innerVariables = new LinkedHashMap<>();
  /**
   * Null until setInitialState is called.
   */
  private EfsmState initialState;

  public Efsm(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  private void addState(final EfsmState state) {
    states.add(state);
  }

  public Set<EfsmState> getStates() {
    return Collections.unmodifiableSet(states);
  }

  public void setInitialState(final EfsmState state) {
    addState(state);
    initialState = state;
  }

  public EfsmState getInitialState() {
    return initialState;
  }

  public void addTransition(final EfsmTransition transition) {
    // Registering both ends keeps every transition endpoint in the state set.
    addState(transition.getSourceState());
    addState(transition.getDestinationState());
    transitions.add(transition);
  }

  public List<EfsmTransition> getTransitions() {
    return Collections.unmodifiableList(transitions);
  }

  public void addResetGuardedAction(final GuardedAction guardedAction) {
    resetGuardedActions.add(guardedAction);
  }

  public List<GuardedAction> getResetGuardedActions() {
    return Collections.unmodifiableList(resetGuardedActions);
  }

  public List<EfsmTransition> getIncomingTransitions(final EfsmState state) {
    final List<EfsmTransition> incoming = new ArrayList<>();
    for (final EfsmTransition transition : transitions) {
      if (transition.getDestinationState().equals(state)) {
        incoming.add(transition);
      }
    }
    return incoming;
  }

  /**
   * In the order the transitions were added.
   */
  public List<EfsmTransition> getOutgoingTransitions(final EfsmState state) {
    final List<EfsmTransition> outgoing = new ArrayList<>();
    for (final EfsmTransition transition : transitions) {
      if (transition.getSourceState().equals(state)) {
        outgoing.add(transition);
      }
    }
    return outgoing;
  }

  /**
   * Adding a name again replaces its type, while a null invariant leaves any earlier invariant in
   * place.
   */
  public void addInput(final NodeVariable input, final Node invariant) {
    inputs.put(input.getName(), input.getDataType());
    if (invariant != null) {
      invariants.put(input.getName(), invariant);
    }
  }

  public boolean containsInput(final String inputName) {
    return inputs.containsKey(inputName);
  }

  /**
   * Null when the input has no invariant.
   */
  public Node getInvariantCondition(final String inputName) {
    return invariants.get(inputName);
  }

  public Map<String, DataType> getInputDataTypes() {
    return Collections.unmodifiableMap(inputs);
  }

  public DataType getInputDataType(final String inputName) {
    return inputs.get(inputName);
  }

  public void addInnerVariable(final NodeVariable variable, final Node initialValue) {
    innerVariables.put(variable, initialValue);
  }

  public Map<NodeVariable, Node> getInnerVariables() {
    return Collections.unmodifiableMap(innerVariables);
  }

  /**
   * Breadth-first search over outgoing transitions; a state counts as reachable from itself in
   * zero steps.
   */
  public boolean isReachable(final EfsmState from, final EfsmState to) {
    final Set<EfsmState> reached = new HashSet<>(Collections.singleton(from));
    final Deque<EfsmState> queue = new ArrayDeque<>(reached);
    while (!queue.isEmpty()) {
      final EfsmState state = queue.poll();
      if (state.equals(to)) {
        return true;
      }
      for (final EfsmTransition transition : getOutgoingTransitions(state)) {
        // A state enters the queue only the first time it is reached, so cycles end.
        if (reached.add(transition.getDestinationState())) {
          queue.add(transition.getDestinationState());
        }
      }
    }
    return false;
  }

  /**
   * The lightest chain of transitions from one state to another, the shorter of two equally
   * light ones; empty when the states are equal or the target is unreachable.
   */
  public List<EfsmTransition> getShortestPath(
      final EfsmState from,
      final EfsmState to,
      final TransitionWeightBasis basis) {
    // Runs Dijkstra's search with a cost pair of total weight and step count, compared weight
    // first. For example, with A to B and B to C weighing 1 each and A to C weighing 3, C first
    // gets cost (3,1), then (2,2) through B, which wins, so the path is A to B, B to C.
    final Map<EfsmState, long[]> costs = new HashMap<>();
    final Map<EfsmState, EfsmTransition> lastStep = new HashMap<>();
    final Set<EfsmState> done = new HashSet<>();
    costs.put(from, new long[] {0, 0});
    EfsmState current = from;
    while (current != null && !current.equals(to)) {
      done.add(current);
      final long[] cost = costs.get(current);
      for (final EfsmTransition transition : getOutgoingTransitions(current)) {
        // Each weight is at least 1, so a state settled in done already has its lowest cost.
        final long[] newCost = {cost[0] + getWeight(transition), cost[1] + 1};
        final long[] oldCost = costs.get(transition.getDestinationState());
        if (!done.contains(transition.getDestinationState())
            && (oldCost == null || compare(newCost, oldCost) < 0)) {
          costs.put(transition.getDestinationState(), newCost);
          lastStep.put(transition.getDestinationState(), transition);
        }
      }
      // Picks the cheapest unsettled state by a full scan of the costs. Null means nothing more is
      // reachable, which ends the loop and leaves the path empty.
      current = null;
      for (final Map.Entry<EfsmState, long[]> entry : costs.entrySet()) {
        if (!done.contains(entry.getKey())
            && (current == null || compare(entry.getValue(), costs.get(current)) < 0)) {
          current = entry.getKey();
        }
      }
    }
    final LinkedList<EfsmTransition> path = new LinkedList<>();
    if (current != null) {
      // Walks the recorded last steps back from the target to the start. The start is settled
      // first and never gets a last step, and when it equals the target the loop runs no times.
      for (EfsmState state = to; !state.equals(from); state = path.getFirst().getSourceState()) {
        path.addFirst(lastStep.get(state));
      }
    }
    return path;
  }

  private static int compare(final long[] first, final long[] second) {
    // Compares weights first; when they are equal, fewer steps wins, so (2,1) beats (2,2).
    return first[0] != second[0] ? Long.compare(first[0], second[0]) : Long.compare(first[1], second[1]);
  }

  /**
   * Each variable that ExprUtils.getVariables returns for the guard and that is not an input adds
   * 1. For example, a guard reading input x and inner variables r and s weighs 3.
   */
  private long getWeight(final EfsmTransition transition) {
    long weight = 1;
    for (final NodeVariable variable : ExprUtils.getVariables(transition.getGuardedAction().getGuard().toNode())) {
      if (!containsInput(variable.getName())) {
        ++weight;
      }
    }
    return weight;
  }

  @Override
  public String toString() {
    return name;
  }
}
