package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * Finds the data dependencies between the transitions of an EFSM.
 */
final class FateEfsmAnalyser {
	private final Efsm efsm;

	FateEfsmAnalyser(Efsm efsm) {
		this.efsm = efsm;
	}

	/**
	 * Every transition is a vertex; an edge d -> t for each variable that the action of d assigns
	 * and the guard of t reads, when the source of t can be reached from the destination of d.
	 */
	DirectedSparseMultigraph<EfsmTransition, VariableDependency> getControlDependencyGraph() {
		final DirectedSparseMultigraph<EfsmTransition, VariableDependency> graph = new DirectedSparseMultigraph<>();
		for (EfsmTransition transition : efsm.getTransitions()) {
			graph.addVertex(transition);
		}
		for (EfsmTransition definition : efsm.getTransitions()) {
			final Set<NodeVariable> defined = new LinkedHashSet<>();
			for (Assignment assignment : definition.getGuardedAction().getAction().getAssignments()) {
				defined.add(assignment.getTarget().getVariable());
			}
			for (NodeVariable variable : defined) {
				for (EfsmTransition use : efsm.getTransitions()) {
					if (ExprUtils.getVariables(use.getGuardedAction().getGuard().toNode()).contains(variable)
							&& efsm.isReachable(definition.getDestinationState(), use.getSourceState())) {
						graph.addEdge(new VariableDependency(variable), definition, use);
					}
				}
			}
		}
		return graph;
	}

	/**
	 * Each variable that some action assigns from an expression reading it, with the one-step
	 * loops [d] of the transitions d doing so that lie on a cycle (the destination of d can reach
	 * its source).
	 */
	Map<NodeVariable, Set<List<EfsmTransition>>> getCounters() {
		final Map<NodeVariable, Set<List<EfsmTransition>>> counters = new LinkedHashMap<>();
		for (EfsmTransition transition : efsm.getTransitions()) {
			for (Assignment assignment : transition.getGuardedAction().getAction().getAssignments()) {
				final NodeVariable variable = assignment.getTarget().getVariable();
				if (ExprUtils.getVariables(assignment.getValue()).contains(variable)
						&& efsm.isReachable(transition.getDestinationState(), transition.getSourceState())) {
					counters.computeIfAbsent(variable, v -> new LinkedHashSet<>()).add(List.of(transition));
				}
			}
		}
		return counters;
	}
}
