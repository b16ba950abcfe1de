/*
 * Generates test sequences that steer an EFSM simulation toward uncovered transitions, one target
 * per call. A chooser picks the nearest uncovered transition. The generator fires it after a reset
 * when it leaves the initial state, or from a stored snapshot taken right after a covered incoming
 * transition. Otherwise it backjumps to a covered transition that defines a variable the target
 * depends on, solving the whole path from there and unrolling counter loops up to a limit. Every
 * transition fired by a generated path is recorded with its prefix and before/after snapshots for
 * later targets; a snapshot must be loaded before a path is solved.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.data.Random;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.constraint.Constraint;
import ru.galrivex.fortress.solver.constraint.ConstraintCombiner;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.engine.basis.AtomicTestGenerator;
import ru.galrivex.retrascope.engine.basis.TestCoverage;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.engine.efsm.generator.test.Substitutor;
import ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction.NearestUncoveredEfsmTransitionChooser;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulationSnapshot;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.Vector;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

public class DirectedFatePlusGenerator extends AtomicTestGenerator {
	private final Logger logger;
	private final String logEntryHeader;
	/**
	 * For each covered transition, the ways it has been reached: the sequence that fires it, the
	 * index of its vector in that sequence, and simulator snapshots taken before and after it.
	 * These entries are the starting points for both the incoming-transition strategy and
	 * backjumping.
	 */
	private final Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInformation;
	/**
	 * Per target transition, the reachability entries from which backjumping already failed to
	 * reach it. Both strategies skip them, and the set is dropped when the target gets covered
	 * through an incoming transition.
	 */
	private final Map<EfsmTransition, Set<ReachabilityInformation>> testedReachabilityInformation;
	/**
	 * Transitions covered so far across all generated sequences, seeded from the keys of the
	 * supplied map; the same object is handed to each chooser this class creates.
	 */
	private EfsmTransitionCoverage totalCoverage;
	
	private final EfsmSimulator simulator;
	private final DirectedSparseMultigraph<EfsmTransition, VariableDependency> controlDependencyGraph;
	/**
	 * Maps a variable to the loops, each a transition list, that the analyser found for it; a
	 * variable is treated as a counter only for a loop whose first transition is the defining one.
	 */
	private final Map<NodeVariable, Set<List<EfsmTransition>>> counters;
	private NearestUncoveredEfsmTransitionChooser directedChooser;
	/**
	 * Upper bound on how many loops traverseMixedLoop chains before the target tail; zero makes
	 * counter handling fail at once.
	 */
	private final int loopLimit;

	/**
	 * Transitions given in the map count as covered from the start, and their entries serve as
	 * starting points. The FATE analyser supplies the control dependency graph and the counter
	 * loops used by backjumping.
	 */
	public DirectedFatePlusGenerator(Efsm efsm, int loopLimit,
			Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInformation) {
		logEntryHeader = "EFSM.FATE+.DirectedGenerator." + efsm.getName();
		logger = Log.getLogger(getClass());
		simulator = new EfsmSimulator(efsm);
		
		FateEfsmAnalyser efsmAnalyser = new FateEfsmAnalyser(efsm);
		controlDependencyGraph = efsmAnalyser.getControlDependencyGraph();
		counters = efsmAnalyser.getCounters();
		
		totalCoverage = new EfsmTransitionCoverage(efsm);
		for (EfsmTransition coveredTransition : reachabilityInformation.keySet()) {
			totalCoverage.markTransitionAsCovered(coveredTransition);
		}
		// Only the outer map is copied; the sets inside are the caller's, so entries added later
		// for those transitions also appear in the caller's sets.
		this.reachabilityInformation = new HashMap<>(reachabilityInformation);
		testedReachabilityInformation = new HashMap<>();
		directedChooser = null;
		
		this.loopLimit = loopLimit;
	}

	public Efsm getEfsm() {
		return simulator.getStaticModel();
	}

	@Override
	public EfsmTransitionCoverage getSequenceCoverage() {
		// Builds a new coverage object from the simulator's own coverage rather than returning the
		// generator-wide total.
		return new EfsmTransitionCoverage(simulator.getCoverage());
	}

	@Override
	public Iterator<Vector> getNextSequenceIterator() {
		Sequence sequence = null;
		
		// Targets are tried in the chooser's order until one yields a sequence; null is returned
		// when coverage is full or the chooser runs out of candidates.
		if (!totalCoverage.isFull()) {
			// The chooser is created lazily and is kept when every candidate failed, so a later
			// call asks that same chooser again.
			if (directedChooser == null) {
				directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.getStaticModel(), totalCoverage);
			}
			EfsmTransition transition = directedChooser.chooseNext();
			while (transition != null) {
				sequence = generateSequence(transition);
				if (sequence != null) {
					// After a success the chooser is rebuilt against the updated coverage.
					directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.getStaticModel(),
							totalCoverage);
					return sequence.getVectors().iterator();
				}
				transition = directedChooser.chooseNext();
			}
		}
		
		return null;
	}
	
	/**
	 * Resets the simulator and solves the guard of the model's reset action, returning the vector
	 * that enables it or null if the guard is unsatisfiable; the vector is not applied here.
	 */
	private Vector reset() {
		logger.log(LogLevel.DEBUG, logEntryHeader + ": resetting the EFSM");
		simulator.reset();
		
		// Only the first reset guarded action is used; an empty collection would make next()
		// throw.
		Vector vector = enableGuardedAction(simulator.getStaticModel().getResetGuardedActions().iterator().next());
		if (vector != null) {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": the EFSM has been reset successfully");
		} else {
			logger.log(LogLevel.WARNING, logEntryHeader + ": failed to reset the EFSM");
		}
		
		return vector;
	}
	
	/**
	 * Tries to cover the target with one extra vector appended to an existing prefix, falling back
	 * to backjumping when no candidate works. On success the simulator is left in the target's
	 * destination state and the step is recorded as reachability information.
	 */
	private Sequence generateSequence(EfsmTransition transition) {
		Efsm efsm = simulator.getStaticModel();
		logger.log(LogLevel.DEBUG, logEntryHeader + ": generating a sequence to cover the transition: " + transition);
		// From the initial state the prefix is just the reset vector, applied to the simulator so
		// the single-transition constraint is solved against post-reset values.
		if (transition.getSourceState().equals(simulator.getStaticModel().getInitialState())) {
			Vector vector = reset();
			if (vector != null) {
				simulator.setInputValues(vector.getTransactions());
				simulator.processEvents(vector.getEventList());
				
				Sequence sequence = new Sequence();
				sequence.addVector(vector);
				
				List<EfsmTransition> pseudoPath = new ArrayList<>(1);
				pseudoPath.add(transition);
				
				// A one-element path makes traversePath solve only this transition's guard,
				// yielding exactly one vector.
				List<Vector> vectors = traversePath(pseudoPath);
				if (vectors != null) {
					vector = vectors.get(0);
					// The snapshot is taken before the vector is applied, so it captures the
					// target's source state.
					EfsmSimulationSnapshot sourceStateSnapshot = simulator.makeSimulationSnapshot();
					simulator.setInputValues(vector.getTransactions());
					simulator.processEvents(vector.getEventList());
					// Simulation must land in the destination state the solver aimed for; any
					// other state stops generation with an exception.
					if (!simulator.getCurrentState().equals(transition.getDestinationState())) {
						throw new RetrascopeRuntimeException("Unexpected simulator state: " + simulator.getCurrentState()
								+ " instead of " + transition.getDestinationState());
					}
					Set<ReachabilityInformation> transitionReachabilityInformation = reachabilityInformation
							.get(transition);
					if (transitionReachabilityInformation == null) {
						transitionReachabilityInformation = new HashSet<>();
						reachabilityInformation.put(transition, transitionReachabilityInformation);
					}
					// vectorNumber is the index the target's vector is about to get: here the
					// sequence holds only the reset vector, so it is 1. The same sequence object
					// is stored, so the entry also sees the vector added next.
					transitionReachabilityInformation.add(new ReachabilityInformation(
							sequence, sequence.getLength(), sourceStateSnapshot, simulator.makeSimulationSnapshot()));
					totalCoverage.markTransitionAsCovered(transition);
					sequence.addVector(vector);
					return sequence;
				}
			}
		} else {
			// Otherwise each covered transition entering the target's source state is tried, from
			// every recorded way of reaching it.
			Set<EfsmTransition> coveredTransitions = totalCoverage.getCoveredTransitions();
			for (EfsmTransition previousTransition : efsm.getIncomingTransitions(transition.getSourceState())) {
				if (coveredTransitions.contains(previousTransition)) {
					for (ReachabilityInformation reachabilityInformation
							: this.reachabilityInformation.get(previousTransition)) {
						// Entries that backjumping already found useless for this target are
						// skipped.
						if (testedReachabilityInformation.containsKey(transition)
								&& testedReachabilityInformation.get(transition).contains(reachabilityInformation)) {
							continue;
						}
						logger.log(LogLevel.DEBUG, logEntryHeader + ": simulating the model to the end state of the transition: "
								+ previousTransition);
						// Restores the state right after the incoming transition, which is the
						// target's source state, before solving.
						reach(reachabilityInformation, true);
						
						List<EfsmTransition> pseudoPath = new ArrayList<>(1);
						pseudoPath.add(transition);
						
						List<Vector> vectors = traversePath(pseudoPath);
						if (vectors != null) {
							Vector vector = vectors.get(0);
							Sequence sequence = new Sequence();
							// Copies the prefix through the incoming transition's own vector; for
							// example vectorNumber 3 copies vectors 0 to 3, and the target's
							// vector becomes index 4.
							for (int i = 0; i <= reachabilityInformation.vectorNumber; i++) {
								sequence.addVector(reachabilityInformation.sequence.getVector(i));
							}
							EfsmSimulationSnapshot sourceStateSnapshot = simulator.makeSimulationSnapshot();
							simulator.setInputValues(vector.getTransactions());
							simulator.processEvents(vector.getEventList());
							if (!simulator.getCurrentState().equals(transition.getDestinationState())) {
								throw new RetrascopeRuntimeException("Unexpected simulator state: "
										+ simulator.getCurrentState() + " instead of "
										+ transition.getDestinationState());
							}
							Set<ReachabilityInformation> transitionReachabilityInformation = this.reachabilityInformation
									.get(transition);
							if (transitionReachabilityInformation == null) {
								transitionReachabilityInformation = new HashSet<>();
								this.reachabilityInformation.put(transition, transitionReachabilityInformation);
							}
							transitionReachabilityInformation.add(new ReachabilityInformation(
									sequence, sequence.getLength(), sourceStateSnapshot,
									simulator.makeSimulationSnapshot()));
							totalCoverage.markTransitionAsCovered(transition);
							sequence.addVector(vector);
							if (testedReachabilityInformation.containsKey(transition)) {
								testedReachabilityInformation.remove(transition);
							}
							return sequence;
						}
					}
				}
			}
		}

		
		// Reached when neither branch returned, including when the reset or its single step is
		// unsatisfiable.
		return coverByBackjumping(transition);
	}
	
	/**
	 * Covers the target by replaying from a covered transition that defines a variable the target
	 * depends on in the control dependency graph, solving the whole path from that transition to
	 * the target in one constraint. Failed entries are remembered per target so later calls skip
	 * them. Returns null when every dependency and entry fails.
	 */
	private Sequence coverByBackjumping(EfsmTransition transition) {
		logger.log(LogLevel.DEBUG, logEntryHeader + ": using backjumping to cover the transition: " + transition);
		Efsm efsm = simulator.getStaticModel();
		for (VariableDependency dependency : controlDependencyGraph.getInEdges(transition)) {
			EfsmTransition definingTransition = controlDependencyGraph.getSource(dependency);
			NodeVariable dependencyVariable = dependency.getVariable();
			if (totalCoverage.getCoveredTransitions().contains(definingTransition)) {
				for (ReachabilityInformation reachabilityInformation
						: this.reachabilityInformation.get(definingTransition)) {
					// Skips entries whose backjumping attempt for this target already failed.
					if (testedReachabilityInformation.containsKey(transition)
							&& testedReachabilityInformation.get(transition).contains(reachabilityInformation)) {
						continue;
					}
					logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition " + definingTransition
							+ " defining the variable " + dependencyVariable.getName() + " is covered. Trying it");
					// Loads the state before the defining transition, since the path re-fires that
					// transition with fresh inputs.
					reach(reachabilityInformation, false);
					
					// Checking if the defining variable is a counter.
					boolean isCounter = false;
					// The variable counts as a counter only when one of its recorded loops starts
					// with this defining transition.
					if (counters.containsKey(dependencyVariable)) {
						for (List<EfsmTransition> loop : counters.get(dependencyVariable)) {
							if (loop.get(0).equals(definingTransition)) {
								isCounter = true;
								break;
							}		
						}
					}
					
					// The connecting path is the model's shortest path weighted by guard register
					// amount, copied into a LinkedList so transitions can be added at both ends.
					LinkedList<EfsmTransition> path = new LinkedList<>(
							efsm.getShortestPath(definingTransition.getDestinationState(),
									transition.getSourceState(), Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT));
					logger.log(LogLevel.DEBUG, logEntryHeader + ": the shortest path from the " +
							"destination state of the defining transition to the source state of the target " +
							"transition: " + path);
					path.addLast(transition);
					
					List<Vector> vectors;
					if (isCounter) {
						logger.log(LogLevel.DEBUG, logEntryHeader + ": the variable " + dependencyVariable.getName() +
								" is a counter");
						// For a counter, traverseLoop prepends loop iterations and rewrites path
						// in place to the full transition list, so path and vectors stay
						// index-aligned for the replay below.
						vectors = traverseLoop(dependencyVariable, definingTransition, path);
					} else {
						// Without a counter the defining transition heads the path, matching the
						// source snapshot loaded above.
						path.addFirst(definingTransition);
						vectors = traversePath(path);
					}
					
					if (vectors != null) {
						Sequence sequence = new Sequence();
						// Copies only the vectors before the defining transition's vector, because
						// the path regenerates it; vectorNumber 3 copies vectors 0 to 2.
						for (int i = 0; i < reachabilityInformation.vectorNumber; i++) {
							sequence.addVector(reachabilityInformation.sequence.getVector(i));
						}
						logger.log(LogLevel.DEBUG, logEntryHeader + ": simulating the generated vectors");
						// Replays the vectors one per path transition, checking that each lands in
						// the expected state and recording every step, so intermediate transitions
						// also become covered with their own prefix and snapshots.
						ListIterator<EfsmTransition> i = path.listIterator();
						while (i.hasNext()) {
							int index = i.nextIndex();
							EfsmTransition pathTransition = i.next();
							Vector vector = vectors.get(index);
							EfsmSimulationSnapshot sourceStateSnapshot = simulator.makeSimulationSnapshot();
							simulator.setInputValues(vector.getTransactions());
							simulator.processEvents(vector.getEventList());
							if (!simulator.getCurrentState().equals(pathTransition.getDestinationState())) {
								throw new RetrascopeRuntimeException("Unexpected simulator state: "
										+ simulator.getCurrentState() + " instead of "
										+ pathTransition.getDestinationState());
							}
							Set<ReachabilityInformation> transitionReachabilityInformation = this.reachabilityInformation
									.get(pathTransition);
							if (transitionReachabilityInformation == null) {
								transitionReachabilityInformation = new HashSet<>();
								this.reachabilityInformation.put(pathTransition, transitionReachabilityInformation);
							}
							transitionReachabilityInformation.add(new ReachabilityInformation(
									sequence, sequence.getLength(), sourceStateSnapshot,
									simulator.makeSimulationSnapshot()));
							totalCoverage.markTransitionAsCovered(pathTransition);
							sequence.addVector(vector);
						}
						return sequence;
					}
					// A failed entry is recorded for this target so later attempts skip it.
					Set<ReachabilityInformation> testedRi = testedReachabilityInformation.get(transition);
					if (testedRi == null) {
						testedRi = new HashSet<>();
						testedReachabilityInformation.put(transition, testedRi);
					}
					testedRi.add(reachabilityInformation);
				}
			} else {
				logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition " + definingTransition
						+ " defining the variable " + dependency.getVariable().getName() + " isn't covered. Skipping it");
			}
		}
		
		return null;
	}

	/**
	 * Restores the simulator to the state after the recorded transition when withLastTransition is
	 * set, otherwise to the state before it.
	 */
	private void reach(ReachabilityInformation reachabilityInformation, boolean withLastTransition) {
		if (withLastTransition) {
			simulator.loadSnapshot(reachabilityInformation.destinationStateSnapshot);
		} else {
			simulator.loadSnapshot(reachabilityInformation.sourceStateSnapshot);
		}
	}
	
	/**
	 * Builds one constraint for firing the whole path from the simulator's current state. If it is
	 * satisfiable, returns one vector per path transition in path order, otherwise null. Callers
	 * must set the simulator state first, because inner variables are bound to its current values.
	 */
	private List<Vector> traversePath(List<EfsmTransition> path) {
		logger.log(LogLevel.DEBUG, logEntryHeader + ": the path to be traversed: " + path);
		Efsm efsm = simulator.getStaticModel();
		Substitutor substitutor = new Substitutor(efsm);
		// The substitutor yields a constraint whose variable names carry annotations that tell
		// path positions apart; they are stripped again when reading inputs.
		Node pathConstraint = substitutor.backtrack(path);
		logger.log(LogLevel.DEBUG, logEntryHeader + ": the traverse constraint: " + pathConstraint);
		
		// Filling expression.
		pathConstraint = fillExpression(pathConstraint);
		logger.log(LogLevel.DEBUG, logEntryHeader + ": the constraint to resolve: " + pathConstraint);
		
		SolverResult solverResult = ConstraintUtils.solve(ConstraintUtils.newConstraint(pathConstraint));
		if (solverResult.getStatus().equals(SolverResult.Status.SAT)) {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": the path is traversable. Generating input vectors");
			// The solved inputs come back grouped by path index; a position with no entry gets an
			// empty transaction and is left to fillUnusedInputsRandomly.
			Map<Integer, Map<String, Data>> inputs = Substitutor.deannotateInputs(solverResult.getVariables());
			
			List<Vector> vectors = new ArrayList<>(path.size());
			ListIterator<EfsmTransition> i = path.listIterator();
			while (i.hasNext()) {
				int index = i.nextIndex();
				EfsmTransition transition = i.next();
				Map<String, Data> vectorInputs = inputs.get(index);
				Transaction transaction = new Transaction();
				if (vectorInputs != null) {
					for (Map.Entry<String, Data> input : vectorInputs.entrySet()) {
						transaction.addVariable(input.getKey(), new NodeValue(input.getValue()));
					}
				}
				Vector vector = new Vector();
				vector.addTransaction(transaction);
				// Each vector also carries the clock events of its transition's guarded action.
				vector.addEvents(transition.getGuardedAction().getClocks());
				vector = fillUnusedInputsRandomly(vector);
				vectors.add(vector);
				logger.log(LogLevel.DEBUG, logEntryHeader + ": generated vector: " + vector);
			}
			
			return vectors;
		} else {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": the path is untraversable");
		}
		
		return null;
	}
	
	/**
	 * Prepares a path constraint for solving: variables naming inner state are bound to the
	 * simulator's current values, and each input variable is conjoined with the model's invariant
	 * rewritten onto that annotated variable. Variables that are neither inputs nor current inner
	 * values remain free for the solver.
	 */
	private Node fillExpression(Node expression) {
		Set<NodeVariable> usedVariables = new HashSet<>(ExprUtils.getVariables(expression));
		List<NodeBinding.BoundVariable> bindingList = new ArrayList<>(usedVariables.size());
		Set<Node> inputConstraints = new HashSet<>();
		Efsm efsm = simulator.getStaticModel();
		for (NodeVariable usedVariable: usedVariables) {
			String variableName = Substitutor.deannotateName(usedVariable.getName());
			if (efsm.containsInput(variableName)) {
				Node variableConstraint = efsm.getInvariantCondition(variableName);
				if (variableConstraint != null) {
					// An invariant on input x is rewritten onto the annotated x found here, so
					// each annotated copy of x gets its own copy of the constraint.
					inputConstraints.add(Transformer.substitute(variableConstraint, variableName, usedVariable));
				}
			} else {
				Map<String, NodeValue> innerVariables = simulator.getInnerValues();
				if (innerVariables.containsKey(variableName)) {
					bindingList.add(NodeBinding.bindVariable(usedVariable, innerVariables.get(variableName)));
				}
			}
		}
		expression = Transformer.substituteAllBindings(new NodeBinding(expression, bindingList));
		if (!inputConstraints.isEmpty()) {
			Node inputConstraint = ExprUtils.getConjunction(inputConstraints.toArray(
					new Node[inputConstraints.size()]));
			expression = Node.AND(expression, inputConstraint);
		}
		
		return expression;
	}
	
	/**
	 * Turns each recorded loop of the counter that starts with the defining transition into a
	 * closed cycle ending with that transition, then searches combinations of those cycles
	 * followed by tailPath. On success tailPath is replaced by the full transition list the
	 * vectors follow.
	 */
	private List<Vector> traverseLoop(NodeVariable counter, EfsmTransition definingTransition,
			List<EfsmTransition> tailPath) {
		Set<List<EfsmTransition>> loops = counters.get(counter);
		Set<List<EfsmTransition>> completeLoops = new HashSet<>(loops.size());
		for (List<EfsmTransition> loop : loops) {
			if (loop.get(0).equals(definingTransition)) {
				LinkedList<EfsmTransition> completeLoop = new LinkedList<>(loop);
				ListIterator<EfsmTransition> i = completeLoop.listIterator();
				// Between each loop transition and the next one, and after the last back to the
				// first, the shortest connecting path is inserted so consecutive transitions meet
				// in one state.
				while (i.hasNext()) {
					EfsmTransition currentTransition = i.next();
					EfsmState sourceState = currentTransition.getDestinationState();
					EfsmState destinationState;
					if (i.hasNext()) {
						EfsmTransition nextTransition = i.next();
						destinationState = nextTransition.getSourceState();
						// Stepping back leaves the cursor before nextTransition, so add inserts
						// the gap there and the next call to next returns nextTransition; inserted
						// transitions are not revisited.
						i.previous();
					} else {
						// For the last transition the gap closes the cycle, and add appends it at
						// the end.
						destinationState = completeLoop.getFirst().getSourceState();
					}
					for (EfsmTransition transition: simulator.getStaticModel().getShortestPath(sourceState,
							destinationState, Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT)) {
						i.add(transition);
					}
				}
				// Rotating moves the defining transition to the end; for example [d, p1, a, p2]
				// becomes [p1, a, p2, d], so every cycle ends with the defining transition.
				if (completeLoop.size() > 1) {
					completeLoop.addLast(completeLoop.removeFirst());
				}
				completeLoops.add(completeLoop);
			}
		}
		
		logger.log(LogLevel.DEBUG, logEntryHeader + ": traversing the loop");
		return traverseMixedLoop(completeLoops, new LinkedList<>(), tailPath);
	}
	
	/**
	 * Depth-first search over sequences of cycles, at most loopLimit long. Each candidate prefix
	 * is the defining transition followed by the chosen cycles in order. It is first solved alone,
	 * and only a satisfiable prefix is tried with tailPath appended or extended further. Returns
	 * the vectors of the first satisfiable full path.
	 */
	private List<Vector> traverseMixedLoop(Set<List<EfsmTransition>> loops,
			LinkedList<List<EfsmTransition>> currentPath, List<EfsmTransition> tailPath) {
		// With a loopLimit of 0 the search ends here at once and returns null.
		if (currentPath.size() == loopLimit) {
			return null;
		}
		for (List<EfsmTransition> loop : loops) {
			currentPath.addLast(loop);
			List<EfsmTransition> loopPath = new LinkedList<>();
			// The last element of every cycle is the defining transition, so this puts it first,
			// matching the source snapshot loaded by the caller. Example with loopLimit 2 and one
			// cycle C: the prefixes tried are [d]+C, then [d]+C+C.
			loopPath.add(loop.get(loop.size() - 1));
			for (List<EfsmTransition> previousLoop: currentPath) {
				loopPath.addAll(previousLoop);
			}
			logger.log(LogLevel.DEBUG, logEntryHeader + ": checking the loop for consistency: " + loopPath);
			if (traversePath(loopPath) != null) {
				logger.log(LogLevel.DEBUG, logEntryHeader + ": the loop is consistent. "
						+ "Trying to reach the target transition");
				loopPath.addAll(tailPath);
				List<Vector> vectors = traversePath(loopPath);
				if (vectors != null) {
					// The caller's path list is rewritten in place so its indices match the
					// returned vectors.
					tailPath.clear();
					tailPath.addAll(loopPath);
					return vectors;
				}
				// Deeper chains are tried only after the tail fails from this prefix; the check
				// keeps recursion within loopLimit.
				if (currentPath.size() < loopLimit) {
					vectors = traverseMixedLoop(loops, currentPath, tailPath);
					if (vectors != null) {
						return vectors;
					}
				}
			} else {
				logger.log(LogLevel.DEBUG, logEntryHeader + ": the loop is inconsistent");
			}
			// Backtracks before trying the next cycle at this depth.
			currentPath.removeLast();
		}

		return null;
	}
	
	/**
	 * Adds a transaction with a value for every model input missing from the vector, and returns
	 * the same vector. Inputs without an invariant get a random value of their type. A
	 * logic-integer input whose invariant pairs two comparisons is handled by the range branch.
	 * Other invariants are solved as they are.
	 */
	private Vector fillUnusedInputsRandomly(Vector inputVector) {
		Efsm efsm = simulator.getStaticModel();
		Transaction randomlyFilledTransaction = new Transaction();
		logger.log(LogLevel.DEBUG, logEntryHeader + ": generating random values for unused inputs");
		
		for (String inputName : efsm.getInputDataTypes().keySet()) {
			if (!inputVector.containsVariable(inputName)) {
				Node constraint = efsm.getInvariantCondition(inputName);
				NodeValue value;
				if (constraint == null) {
					value = new NodeValue(Random.newValue(efsm.getInputDataType(inputName)));
				} else if (efsm.getInputDataType(inputName).getTypeId() == DataTypeId.LOGIC_INTEGER
						&& constraint instanceof NodeOperation
						&& ((NodeOperation) constraint).getOperandCount() == 2
						&& ((NodeOperation) constraint).getOperand(0) instanceof NodeOperation
						&& ((NodeOperation) constraint).getOperand(1) instanceof NodeOperation) {
					// This branch expects the invariant shaped as a pair of comparisons with the
					// bound as the second operand of each; the bounds are read by casting those
					// operands to values.
					NodeOperation firstCondition = (NodeOperation) ((NodeOperation) constraint).getOperand(0);
					NodeOperation secondCondition = (NodeOperation) ((NodeOperation) constraint).getOperand(1);
					if (firstCondition.getOperationId().equals(StandardOperation.GREATEREQ) && secondCondition
							.getOperationId().equals(StandardOperation.LESSEQ)) {
						int min = ((NodeValue) firstCondition.getOperand(1)).getInteger().intValue();
						int max = ((NodeValue) secondCondition.getOperand(1)).getInteger().intValue();
						// The random integer r is mapped as r mod (max - min + 1) + min; for min
						// 2, max 5 and r 13 the modulus is 4 and the result is 13 mod 4 + 2 = 3.
						NodeValue modulus = new NodeValue(Data.newInteger(max - min + 1));
						NodeValue minValueNode = new NodeValue(Data.newInteger(min));
						value = new NodeValue(Random.newValue(DataType.INTEGER));
						NodeVariable targetVariable = new NodeVariable(inputName, DataType.INTEGER);
						NodeOperation moduledValueComputation = new NodeOperation(StandardOperation.MOD,
								new Node[] {value, modulus});
						NodeOperation valueComputation = new NodeOperation(StandardOperation.ADD,
								new Node[] {moduledValueComputation, minValueNode});
						NodeOperation assignment = new NodeOperation(StandardOperation.EQ,
								new Node[] {targetVariable, valueComputation});
						// The solver evaluates this equation for the input variable, and its first
						// returned variable supplies the value.
						SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(assignment));
						if (result.getStatus() == SolverResult.Status.SAT) {
							value = new NodeValue(result.getVariables().iterator().next().getData());
						} else {
							throw new RetrascopeRuntimeException("Failed to resolve invariant constraint on input "
									+ inputName + " due to the errors: " + result.getErrors());
						}
					} else {
						throw new IllegalArgumentException("Such invariant is currently unsupported: " + constraint);
					}
				} else {
					// The invariant is solved on its own, and the first variable of the solution
					// supplies the input's value.
					SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(constraint));
					if (result.getStatus() == SolverResult.Status.SAT) {
						value = new NodeValue(result.getVariables().iterator().next().getData());
					} else {
						throw new RetrascopeRuntimeException("Failed to resolve invariant constraint on input "
								+ inputName + " due to the errors: " + result.getErrors());
					}
				}
				randomlyFilledTransaction.addVariable(inputName, value);
			}
		}
		if (!randomlyFilledTransaction.isEmpty()) {
			inputVector.addTransaction(randomlyFilledTransaction);
			logger.log(LogLevel.DEBUG, logEntryHeader + ": randomly generated transaction: "
					+ randomlyFilledTransaction);
		} else {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": all inputs are already set");
		}
		
		return inputVector;
	}
	
	/**
	 * Solves a guarded action's guard with inner variables bound to the simulator's current values
	 * and input invariants conjoined. Returns a vector holding the solved inputs plus the action's
	 * clock events, or null if unsatisfiable. Unlike fillExpression, names are used without
	 * stripping annotations, and unused inputs are not filled.
	 */
	private Vector enableGuardedAction(GuardedAction guardedAction) {
		Node guardExpression = guardedAction.getGuard().toNode();
		Set<NodeVariable> usedVariables = new HashSet<>(ExprUtils.getVariables(guardExpression));
		List<NodeBinding.BoundVariable> bindingList = new ArrayList<>(usedVariables.size());
		Set<Node> inputConstraints = new HashSet<>();
		Efsm efsm = simulator.getStaticModel();
		for (NodeVariable usedVariable: usedVariables) {
			String variableName = usedVariable.getName();
			if (efsm.containsInput(variableName)) {
				Node variableConstraint = efsm.getInvariantCondition(variableName);
				if (variableConstraint != null) {
					inputConstraints.add(variableConstraint);
				}
			} else {
				Map<String, NodeValue> innerVariables = simulator.getInnerValues();
				if (innerVariables.containsKey(variableName)) {
					bindingList.add(NodeBinding.bindVariable(usedVariable, innerVariables.get(variableName)));
				}
			}
		}
		guardExpression = Transformer.substituteAllBindings(new NodeBinding(guardExpression, bindingList));
		
		Constraint targetConstraint = ConstraintUtils.newConstraint(guardExpression);
		StringBuilder logMessageBuilder = new StringBuilder(logEntryHeader);
		logMessageBuilder.append(": trying to generate an input vector for the guard expression ");
		logMessageBuilder.append(guardExpression);
		if (!inputConstraints.isEmpty()) {
			Node inputConstraint = ExprUtils.getConjunction(inputConstraints.toArray(
					new Node[inputConstraints.size()]));
			logMessageBuilder.append(" and constraint on inputs: ").append(inputConstraint);
			targetConstraint = ConstraintCombiner.makeConjunction(targetConstraint,
					ConstraintUtils.newConstraint(inputConstraint));
		}
		logger.log(LogLevel.DEBUG, logMessageBuilder.toString());
		SolverResult solverResult = ConstraintUtils.solve(targetConstraint);
		if (solverResult.getStatus().equals(SolverResult.Status.SAT)) {
			Vector inputVector = new Vector();
			Transaction transaction = new Transaction();
			for (Variable variable: solverResult.getVariables()) {
				String variableName = variable.getName();
				// Only model inputs go into the transaction; other solved variables are dropped.
				if (efsm.getInputDataTypes().containsKey(variableName)) {
					transaction.addVariable(variableName, new NodeValue(variable.getData()));
				}
			}
			inputVector.addEvents(guardedAction.getClocks());
			// An empty transaction is left out, so a guard without inputs yields a vector of clock
			// events only.
			if (!transaction.isEmpty()) {
				inputVector.addTransaction(transaction);
			}
			logger.log(LogLevel.DEBUG, logEntryHeader + ": the input vector has been generated successfully: "
					+ inputVector);
			return inputVector;
		} else {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": failed to generate an input vector");
			return null;
		}
	}

	@Override
	public TestCoverage getTotalCoverage() {
		return totalCoverage;
	}

}
