package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.engine.basis.AtomicTestGenerator;
import ru.galrivex.retrascope.engine.basis.TestCoverage;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction.NearestUncoveredEfsmTransitionChooser;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulationSnapshot;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Range;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.Vector;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

/**
 * Directs generation at the nearest uncovered transition. Stored reachability information holds
 * snapshots around each covered transition, so a run resumes by loading a snapshot instead of
 * replaying vectors. Backjumping falls back on control dependencies and counter loops.
 */
public class DirectedFateGenerator extends AtomicTestGenerator
{
	/* The EFSM simulator */
	private final EfsmSimulator simulator;

	/* Maximum number of loop iterations */
	private final int loopLimit;

	/* Control dependencies between EFSM transitions */
	private final DirectedSparseMultigraph<EfsmTransition, VariableDependency> controlDependencyGraph;
	/* EFSM counters and its loops */
	private final Map<NodeVariable, Set<List<EfsmTransition>>> counters;
	
	/* Information used for reaching the EFSM state, from which some transition can be traversed */
	private final Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInformation;
	/* Reachability information already tried for covering the given transition */
	private final Map<EfsmTransition, Set<ReachabilityInformation>> testedReachabilityInformation;

	/* An EFSM transition chooser that provides a next transition that should be traversed */
	private NearestUncoveredEfsmTransitionChooser directedChooser;
	
	/**
	 * Grows only through the constructor and unbufferReachabilityInformation.
	 */
	private EfsmTransitionCoverage totalCoverage;
	private final String logEntryHeader;
	private final Logger logger;
	
	/**
	 * Appended in backjumping to guard variables other than the defined one, so the solver treats
	 * them as separate unknowns.
	 */
	private static final String VARIABLE_RENAMING_SUFFIX = "_renamed";

	/** Creates a generator based on the specified EFSM with a certain loop limit */
	public DirectedFateGenerator(Efsm efsm, int loopLimit, Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInformation)
	{
		logEntryHeader = "EFSM.FATE.DirectedGenerator." + efsm.getName();
		logger = Log.getLogger(getClass());
		
		simulator = new EfsmSimulator(efsm);
		
		FateEfsmAnalyser efsmAnalyser = new FateEfsmAnalyser(efsm);
		controlDependencyGraph = efsmAnalyser.getControlDependencyGraph();
		counters = efsmAnalyser.getCounters();
		
		totalCoverage = new EfsmTransitionCoverage(efsm);
		// Every key of reachabilityInformation is a covered transition, and
		// unbufferReachabilityInformation keeps this true. Lookups on covered transitions below
		// rely on getting a non-null set.
		for(EfsmTransition coveredTransition : reachabilityInformation.keySet())
			totalCoverage.markTransitionAsCovered(coveredTransition);
		// Only the map is copied. The sets inside are the caller's and grow when new information
		// is merged.
		this.reachabilityInformation = new HashMap<EfsmTransition, Set<ReachabilityInformation>>(reachabilityInformation);
		
		testedReachabilityInformation = new HashMap<EfsmTransition, Set<ReachabilityInformation>>();
		directedChooser = null;
		
		this.loopLimit = loopLimit;
	}
	
	/** Returns an EFSM associated with the test generator */
	public Efsm getEfsm()
	{
		return simulator.getStaticModel();
	}
	
	/** Returns all the covered EFSM transitions from the last generated sequence */
	@Override
	public EfsmTransitionCoverage getSequenceCoverage()
	{
		return new EfsmTransitionCoverage(simulator.getCoverage());
	}
	
	/** Returns a new test sequence or null if coverage can't be improved */
	@Override
	public Iterator<Vector> getNextSequenceIterator()
	{
		// Returns null when coverage is full or no chosen transition could be covered. A new
		// chooser is built after a success, since totalCoverage has grown. After a failure the
		// same chooser is kept for the next call.
		if(!totalCoverage.isFull())
		{
			if(directedChooser == null)
				directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.getStaticModel(), totalCoverage);

			EfsmTransition transition = directedChooser.chooseNext();
			while(transition != null)
			{
				Sequence sequence = generateSequence(transition);
				if(sequence != null)
				{
					directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.getStaticModel(), totalCoverage);
					return sequence.getVectors().iterator();
				}
				else
					transition = directedChooser.chooseNext();
			}
		}
		
		return null;
	}
	
	/** Resets the EFSM to its initial state and returns a reset vector that should be applied */
	private Vector reset()
	{
		logger.log(LogLevel.DEBUG, logEntryHeader + ": resetting the EFSM");
		simulator.reset();
		
		Iterator<GuardedAction> resetGuardedActionIterator = simulator.getStaticModel().getResetGuardedActions().iterator();
		
		// At least one reset guarded action is required, or next() throws. Only the first one is
		// used.
		Vector resetVector = enableGuardedAction(resetGuardedActionIterator.next(), null);
		if(resetVector != null)
			logger.log(LogLevel.DEBUG, logEntryHeader + ": the EFSM has been reset successfully");
		else
			logger.log(LogLevel.WARNING, logEntryHeader + ": failed to reset the EFSM");
		
		return resetVector;
	}

	/** Generates a test sequence that covers the specified transition as soon as possible and returns it */
	private Sequence generateSequence(EfsmTransition transition)
	{
		Efsm efsm = simulator.getStaticModel();
		logger.log(LogLevel.DEBUG, logEntryHeader + ": generating a sequence to cover the transition: " + transition);
		
		// If the transition is outgoing from the initial state, simply reset to it, and generate values for the transition
		if(transition.getSourceState().equals(simulator.getStaticModel().getInitialState()))
		{
			Vector vector = reset();
			if(vector != null)
			{
				// The reset vector is applied so the simulator stands in the source state that
				// generateInputsForTransition requires.
				simulator.setInputValues(vector.getTransactions());
				simulator.processEvents(vector.getEventList());
				
				Sequence sequence = new Sequence();
				sequence.addVector(vector);
				Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInfoMap = new HashMap<EfsmTransition, Set<ReachabilityInformation>>();

				vector = traverseTransition(transition, sequence, reachabilityInfoMap);
				if(vector != null)
				{
					sequence.addVector(vector);
					unbufferReachabilityInformation(reachabilityInfoMap);
					
					return sequence;
				}
			}
		}
		
		// Try each incoming path to the transition
		else
		{
			Set<EfsmTransition> coveredTransitions = totalCoverage.getCoveredTransitions();
			
			for(EfsmTransition incomingTransition : efsm.getIncomingTransitions(transition.getSourceState()))
			{
				// Don't waste your time
				if(!coveredTransitions.contains(incomingTransition))
					continue;
				
				// Trying every predecessor of this transition
				for(ReachabilityInformation riContainer : reachabilityInformation.get(incomingTransition))
				{
					// Tried the same reachability information. Not interesting
					if(testedReachabilityInformation.containsKey(transition) && testedReachabilityInformation.get(transition).contains(riContainer))
						continue;
					
					logger.log(LogLevel.DEBUG, logEntryHeader + ": simulating the model to the end state of the transition: " + incomingTransition);
					reach(riContainer, true);
					
					// Buffer a prefix of the sequence to reach the given state
					Sequence sequence = new Sequence();
					// The prefix runs through vectorNumber inclusive because the simulator was
					// restored to the destination snapshot, so the vector that traversed the
					// incoming transition stays. Example: vectorNumber 3 gives vectors 0 to 3.
					for(int i = 0; i <= riContainer.vectorNumber; i++)
						sequence.addVector(riContainer.sequence.getVector(i));
					Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInfoMap = new HashMap<EfsmTransition, Set<ReachabilityInformation>>();

					Vector vector = traverseTransition(transition, sequence, reachabilityInfoMap);
					if(vector != null)
					{
						sequence.addVector(vector);
						unbufferReachabilityInformation(reachabilityInfoMap);

						if(testedReachabilityInformation.containsKey(transition))
							testedReachabilityInformation.remove(transition);
						
						return sequence;
					}
				}
			}
		}
		
		// Reached when reset fails, when traversal from the initial state fails, or when no
		// incoming path works.
		return coverByBackjumping(transition);
	}

	/** Tries to cover the specified transition by jumping to a state from where the transition can be traversed */
	private Sequence coverByBackjumping(EfsmTransition targetTransition)
	{
		logger.log(LogLevel.DEBUG, logEntryHeader + ": using backjumping to cover the transition: " + targetTransition);
		Guard targetGuard = targetTransition.getGuardedAction().getGuard();
		Efsm efsm = simulator.getStaticModel();
		
		for(VariableDependency controlDependency : controlDependencyGraph.getInEdges(targetTransition))
		{
			// Find all the transitions that define the variable used in the guard of the target transition
			EfsmTransition definingTransition = controlDependencyGraph.getSource(controlDependency);
			if(!totalCoverage.getCoveredTransitions().contains(definingTransition))
			{
				logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition " + definingTransition + " defining the variable " +
						controlDependency.getVariable().getName() + " isn't covered. Skipping it");
				continue;
			}
			
			for(ReachabilityInformation ri : reachabilityInformation.get(definingTransition))
			{
				// Don't waste your time
				if(testedReachabilityInformation.containsKey(targetTransition) && testedReachabilityInformation.get(targetTransition).contains(ri))
					continue;
				
				logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition " + definingTransition + " defining the variable " +
						controlDependency.getVariable().getName() + " is covered. Trying it");
				// The variable is treated as a counter only if one of its loops begins with this
				// defining transition. Otherwise the transition is handled as a plain definition,
				// even when it lies inside a loop.
				boolean isCounter = false;
				
				// If the defining transition is a part of some loop
				if(counters.containsKey(controlDependency.getVariable()))
				{
					for(List<EfsmTransition> loop : counters.get(controlDependency.getVariable()))
						if(loop.get(0).equals(definingTransition))
						{
							isCounter = true;
							break;
						}
				}
				// Retrieve shortest distance from the defining transition to the target one - a path
				List<EfsmTransition> path = efsm.getShortestPath(definingTransition.getDestinationState(), targetTransition.getSourceState(), Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT);
				logger.log(LogLevel.DEBUG, logEntryHeader + ": the shortest path from the destination state of the defining transition to the source state of the target transition: " + path);

				// Reach the defining transition (reach its destination state, if it is a part of a loop)
				if(isCounter)
				{
					logger.log(LogLevel.DEBUG, logEntryHeader + ": simulating the model to the destination state of the defining transition");
					reach(ri, true);
				}
				else
				{
					logger.log(LogLevel.DEBUG, logEntryHeader + ": simulating the model to the source state of the defining transition");
					reach(ri, false);
				}
				
				// Combine additional stop conditions to generate input for the defining transition
				Set<Node> stopConditions = new HashSet<Node>();
				Action definingAction = definingTransition.getGuardedAction().getAction();
				// This is the variable's value after the whole defining action, expressed in
				// values from before it. It is null if the action never assigns the variable.
				Node resultingSubstitution = getResultingSubstitution(definingAction, controlDependency.getVariable());
				
				for(Node predicate : targetGuard.getPredicates())
				{
					Set<NodeVariable> variables = new HashSet<NodeVariable>(ExprUtils.getVariables(predicate));
					// Select only those predicates that contain counters, if it is loop
					if(isCounter)
					{
						// Counter predicates are kept unchanged. traverseMixedLoop binds them to
						// the current inner values after every iteration.
						if(variables.contains(controlDependency.getVariable()))
							stopConditions.add(predicate);
					}
					// Otherwise, only those that contain the defined variable: bind it to the resulting expression and rename the other variables
					else
					{
						// A predicate over the defined variable adds two conditions. The first
						// says the variable equals its value after the defining action. The second
						// is the predicate with every other variable renamed, so the solver treats
						// those as separate unknowns rather than as this transition's inputs.
						// Example: for x > y with x defined, the conditions are x == (x after the
						// action) and x > y_renamed. Predicates without the variable add nothing.
						Node substitutedPredicate = predicate;
						boolean addThePredicate = false;
						
						for(NodeVariable variable : variables)
							if(variable.equals(controlDependency.getVariable()))
							{
								addThePredicate = true;
								stopConditions.add(new NodeOperation(StandardOperation.EQ, new Node[] {variable, resultingSubstitution}));
							}
							else
							{
								String oldName = variable.getName();
								NodeVariable newVariable = new NodeVariable(oldName + VARIABLE_RENAMING_SUFFIX, variable.getDataType());
								substitutedPredicate = Transformer.substitute(substitutedPredicate, oldName, newVariable);
							}
						
						if(addThePredicate)
							stopConditions.add(substitutedPredicate);
					}
				}
				
				Node stopCondition = ExprUtils.getConjunction(stopConditions.toArray(new Node[stopConditions.size()]));
				
				boolean transitionsAreConsistent = false;
				Sequence sequence = new Sequence();
				Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInfoMap = new HashMap<EfsmTransition, Set<ReachabilityInformation>>();

				// Stop just before the defining transition, if it isn't a loop and try to traverse the target transition
				if(!isCounter)
				{
					Vector vector = generateInputsForTransition(definingTransition, stopCondition);
					if(vector != null)
					{
						vector = fillUnusedInputsRandomly(vector);
						simulator.setInputValues(vector.getTransactions());
						simulator.processEvents(vector.getEventList());
						
						transitionsAreConsistent = true;

						// The bound is strictly below vectorNumber because the simulator sits at
						// the source snapshot of the defining transition. Its old vector is
						// dropped and the newly constrained one takes its place. Example:
						// vectorNumber 3 keeps vectors 0 to 2, and the new vector becomes index 3.
						for(int i = 0; i < ri.vectorNumber; i++)
							sequence.addVector(ri.sequence.getVector(i));
						sequence.addVector(vector);
					}
				}
				// Stop in the destination state of the defining transition of the loop
				else
				{
					// The bound is inclusive here because a counter loop restarts from the
					// destination snapshot, after the defining transition has already run.
					for(int i = 0; i <= ri.vectorNumber; i++)
						sequence.addVector(ri.sequence.getVector(i));

					// Traverse the loop until the stop condition holds
					sequence = traverseLoop(controlDependency.getVariable(), definingTransition, stopCondition, sequence, reachabilityInfoMap);
					if(sequence != null)
						transitionsAreConsistent = true;
				}

				if(transitionsAreConsistent)
				{
					logger.log(LogLevel.DEBUG, logEntryHeader + ": the transitions are consistent. Traversing a path between them");
					boolean pathIsTraversable = true;
					
					// Check that there is a path between the transitions that matches the found resolution
					for(EfsmTransition transition : path)
					{
						Vector vector = traverseTransition(transition, sequence, reachabilityInfoMap);
						if(vector != null)
							sequence.addVector(vector);
						else
						{
							pathIsTraversable = false;
							logger.log(LogLevel.DEBUG, logEntryHeader + ": the path is untraversable");
							break;
						}
					}
					
					// Try to traverse the target transition
					if(pathIsTraversable)
					{
						Vector vector = traverseTransition(targetTransition, sequence, reachabilityInfoMap);
						if(vector != null)
						{
							sequence.addVector(vector);
							
							if(testedReachabilityInformation.containsKey(targetTransition))
								testedReachabilityInformation.remove(targetTransition);
							unbufferReachabilityInformation(reachabilityInfoMap);
							
							return sequence;
						}
						else
							logger.log(LogLevel.DEBUG, logEntryHeader + ": failed to generate inputs for the target transition");
					}
				}
				else
					logger.log(LogLevel.DEBUG, logEntryHeader + ": the transitions aren't consistent");
				
				// Reached only on failure. The container is recorded so later calls skip it for
				// this target.
				Set<ReachabilityInformation> testedRiContainers = testedReachabilityInformation.get(targetTransition);
				if(testedRiContainers == null)
				{
					testedRiContainers = new HashSet<ReachabilityInformation>();
					testedReachabilityInformation.put(targetTransition, testedRiContainers);
				}
				testedRiContainers.add(ri);
			}
		}

		return null;
	}

	/** Reaches the destination state of the transition associated with the specified reachability information container or its source state, when flag is set to false */
	private void reach(ReachabilityInformation riContainer, boolean toDestinationState)
	{
		if(toDestinationState)
			simulator.loadSnapshot(riContainer.destinationStateSnapshot);
		else
			simulator.loadSnapshot(riContainer.sourceStateSnapshot);
	}

	/** Traverses the given transition and appends inputs to the specified test sequence, creating new set of reachability information - this reachability information is buffered.
	 * Returns generated inputs, if succeeded, or null otherwise */
	private Vector traverseTransition(EfsmTransition transition, Sequence sequence, Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInfo)
	{
		logger.log(LogLevel.DEBUG, logEntryHeader + ": trying to traverse the transition: " + transition);
		Vector transitionVector = generateInputsForTransition(transition, null);
		if(transitionVector == null)
			return null;
		logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition has been traversed successfully: " + transition);
		logger.log(LogLevel.DEBUG, logEntryHeader + ": input vector: " + transitionVector);
		
		transitionVector = fillUnusedInputsRandomly(transitionVector);
		// The source snapshot must be taken before the inputs are applied. The destination
		// snapshot is taken after processEvents.
		EfsmSimulationSnapshot sourceStateSnapshot = simulator.makeSimulationSnapshot();
		simulator.setInputValues(transitionVector.getTransactions());
		simulator.processEvents(transitionVector.getEventList());
		
		// New information goes into the caller's buffer map, not the global one. It becomes
		// visible only through unbufferReachabilityInformation.
		Set<ReachabilityInformation> riContainers = reachabilityInfo.get(transition);
		if(riContainers == null)
		{
			riContainers = new HashSet<ReachabilityInformation>();
			reachabilityInfo.put(transition, riContainers);
		}
		
		// vectorNumber is the sequence length before the caller appends the returned vector, so it
		// is the index that vector will take. Example: with 3 vectors already in the sequence it
		// is 3, and index 3 then holds the vector that traversed this transition.
		riContainers.add(new ReachabilityInformation(sequence, sequence.getLength(), sourceStateSnapshot, simulator.makeSimulationSnapshot()));
		// A vector that satisfied the guard but led to another state is a hard error, not a failed
		// attempt.
		if(!simulator.getCurrentState().equals(transition.getDestinationState()))
			throw new RetrascopeRuntimeException("Unexpected simulator state: " + simulator.getCurrentState());
		logger.log(LogLevel.DEBUG, logEntryHeader + ": current totalCoverage: " + totalCoverage);
		
		return transitionVector;
	}
	
	/** Generate inputs for the specified transition and current state of the simulator.
	 *  additionalExpression is a constraint imposed on generated inputs */
	private Vector generateInputsForTransition(EfsmTransition transition, Node additionalExpression)
	{
		if(simulator.getCurrentState().equals(transition.getSourceState()) == false)
			throw new IllegalArgumentException("The current state of the simulator doesn't match the transition's source state: " +
					simulator.getCurrentState() + " vs " + transition.getSourceState());
		
		return enableGuardedAction(transition.getGuardedAction(), additionalExpression);
	}

	/** Generate inputs enabling the given guarded action at the simulator's current state.
	 *  additionalExpression is a constraint imposed on generated inputs */
	private Vector enableGuardedAction(GuardedAction guardedAction, Node additionalExpression)
	{
		Node guardExpression = guardedAction.getGuard().toNode();
		Set<NodeVariable> usedVariables = new HashSet<NodeVariable>(ExprUtils.getVariables(guardExpression));
		List<NodeBinding.BoundVariable> boundVariables = new ArrayList<NodeBinding.BoundVariable>(usedVariables.size());
		Set<Node> invariantConstraints = new HashSet<Node>();
		Efsm efsm = simulator.getStaticModel();
		
		// Substitute EFSM inner state variables with their current values
		for(NodeVariable variable : usedVariables)
		{
			String variableName = variable.getName();
			
			// Use invariant information on inputs
			if(efsm.containsInput(variableName))
			{
				Node invariantConstraint = efsm.getInvariantCondition(variableName);
				if(invariantConstraint != null)
					invariantConstraints.add(invariantConstraint);

				continue;
			}
			
			Map<String, NodeValue> innerStateValues = simulator.getInnerValues();
			if(innerStateValues.containsKey(variableName))
				boundVariables.add(NodeBinding.bindVariable(variable, innerStateValues.get(variableName)));
		}
		
		NodeBinding innerStateBinding = new NodeBinding(guardExpression, boundVariables);
		guardExpression = Transformer.substituteAllBindings(innerStateBinding);

		// Create a constraint for the guard expression, after inner state variable substitution
		Constraint constraint = ConstraintUtils.newConstraint(guardExpression);
		
		StringBuilder sb = new StringBuilder(logEntryHeader);
		sb.append(": trying to generate an input vector for the guard expression ");
		sb.append(guardExpression);
		
		// Add an additional constraint to ensure, that generated inputs has desired properties
		if(additionalExpression != null)
		{
			sb.append("\n").append("Additional constraint: ").append(additionalExpression);
			
			Constraint additionalConstraint = ConstraintUtils.newConstraint(additionalExpression);
			constraint = ConstraintCombiner.makeConjunction(constraint, additionalConstraint);
			
			// Inputs named only in the additional expression also get their invariants.
			for(NodeVariable variable : ExprUtils.getVariables(additionalExpression))
			{
				String variableName = variable.getName();
				if(efsm.containsInput(variableName))
				{
					Node invariantConstraint = efsm.getInvariantCondition(variableName);
					if(invariantConstraint != null)
						invariantConstraints.add(invariantConstraint);
				}
			}
		}
		
		if(!invariantConstraints.isEmpty())
		{
			Node invariantConstraintsNode = ExprUtils.getConjunction(invariantConstraints.toArray(new Node[invariantConstraints.size()]));
			sb.append("\n").append("Constraint on inputs: ").append(invariantConstraintsNode);
			
			Constraint invariantConstraint = ConstraintUtils.newConstraint(invariantConstraintsNode);
			constraint = ConstraintCombiner.makeConjunction(constraint, invariantConstraint);
		}
		
		logger.log(LogLevel.DEBUG, sb.toString());

		// Try to solve this constraint
		SolverResult solverResult = ConstraintUtils.solve(constraint);
		// Any status other than SAT yields null.
		if(solverResult.getStatus().equals(SolverResult.Status.SAT))
		{
			Vector transitionVector = new Vector();
			Transaction transaction = new Transaction();
			
			// Retrieve input values
			for(Variable variable: solverResult.getVariables())
			{
				String variableName = variable.getName();
				// Only model inputs are kept. Renamed or other free variables that the solver
				// assigned are discarded.
				if(efsm.getInputDataTypes().containsKey(variableName))
					transaction.addVariable(variableName, new NodeValue(variable.getData()));
			}
			
			// Clock events are added even when the transaction is empty, and an empty transaction
			// is not added.
			transitionVector.addEvents(guardedAction.getClocks());
			if(!transaction.isEmpty())
				transitionVector.addTransaction(transaction);
			
			logger.log(LogLevel.DEBUG, logEntryHeader + ": the input vector has been generated successfully: " + transitionVector);
			return transitionVector;
		}
		else
		{
			logger.log(LogLevel.DEBUG, logEntryHeader + ": failed to generate an input vector");
			return null;
		}
	}
	
	/** Traverses an EFSM loop, choosing its iterations to fulfill the stop condition using subsequent substitution of counters with its values */
	private Sequence traverseLoop(NodeVariable counterVariable, EfsmTransition definingTransition, Node stopCondition, Sequence generatedSequence, Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInfo)
	{
		// Find all the loops that contain this counter
		Set<List<EfsmTransition>> counterLoops = counters.get(counterVariable);
		Set<List<EfsmTransition>> sufficientLoops = new HashSet<List<EfsmTransition>>(counterLoops.size());
		for(List<EfsmTransition> counterLoop : counterLoops)
			// Process only those starting from the defining transition
			if(counterLoop.get(0).equals(definingTransition))
			{
				// Example: for loop [a, b], where a does not end where b starts, with bridge paths
				// [p] from a to b and [q] from b back to a, the list becomes [a, p, b, q]. After
				// rotation it becomes [p, b, q, a]. The defining transition goes to the end
				// because the simulator already stands at its destination, so each iteration ends
				// by traversing it again.
				LinkedList<EfsmTransition> sufficientLoop = new LinkedList<EfsmTransition>(counterLoop);
				
				// Add missing transitions to the loop
				ListIterator<EfsmTransition> transitionIterator = sufficientLoop.listIterator();
				while(transitionIterator.hasNext())
				{
					EfsmTransition transition = transitionIterator.next();
					EfsmState curDestinationState = transition.getDestinationState();
					EfsmState nextSourceState;

					// Peek at the following transition and step back, so the cursor sits between
					// the two and bridging transitions are added in between. add inserts before
					// the cursor, so inserted transitions are not visited again. The last
					// transition is bridged back to the first.
					if(transitionIterator.hasNext())
					{
						EfsmTransition nextTransition = transitionIterator.next();
						nextSourceState = nextTransition.getSourceState();
						transitionIterator.previous();
					}
					else
						nextSourceState = sufficientLoop.getFirst().getSourceState();
					
					for(EfsmTransition missingTransition : simulator.getStaticModel().getShortestPath(curDestinationState, nextSourceState, Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT))
						transitionIterator.add(missingTransition);
				}
				
				// Locate the cursor on the first loop transition
				if(sufficientLoop.size() > 1)
					sufficientLoop.addLast(sufficientLoop.removeFirst());
				
				sufficientLoops.add(sufficientLoop);
			}
		 
		return traverseMixedLoop(sufficientLoops, generatedSequence, stopCondition, 0, reachabilityInfo);
	}

	/** Traverses an EFSM loop with a given number of iterations, choosing its iterations to fulfill the stop condition using subsequent substitution of counters with its values.
	 * Returns a sufficient sequence if has been traversed a loop with a given number of iterations, or null otherwise.
	 * This function may generate a new reachability information for the traversed loop */
	private Sequence traverseMixedLoop(Set<List<EfsmTransition>> loops, Sequence generatedSequence, Node stopCondition, int currentDepth, Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInfo)
	{
		// Substitute values of counter variables of the stop condition
		Set<NodeVariable> usedVariables = new HashSet<NodeVariable>(ExprUtils.getVariables(stopCondition));
		List<NodeBinding.BoundVariable> boundVariables = new ArrayList<NodeBinding.BoundVariable>(usedVariables.size());
		
		for(NodeVariable variable : usedVariables)
		{
			String variableName = variable.getName();
			
			Map<String, NodeValue> innerStateValues = simulator.getInnerValues();
			if(innerStateValues.containsKey(variableName))
				boundVariables.add(NodeBinding.bindVariable(variable, innerStateValues.get(variableName)));
		}
		
		NodeBinding innerStateBinding = new NodeBinding(stopCondition, boundVariables);
		Node currentStopCondition = Transformer.substituteAllBindings(innerStateBinding);

		// Counters and other inner variables are fixed to their current values. Whatever stays
		// free, such as inputs or renamed variables, is left to the solver, so SAT means the
		// condition can still be met from this state.
		Constraint stopConstraint = ConstraintUtils.newConstraint(currentStopCondition);
		SolverResult solverResult = ConstraintUtils.solve(stopConstraint);
		
		logger.log(LogLevel.DEBUG, logEntryHeader + ": iteration " + currentDepth + ". The current form of stop condition: " + currentStopCondition);
		if(solverResult.getStatus().equals(SolverResult.Status.SAT))
		{
			logger.log(LogLevel.DEBUG, logEntryHeader + ": loop traverse has been finished successfully at iteration " + currentDepth);
			return generatedSequence;
		}
		
		// This check comes after the stop condition, so depths 0 through loopLimit may each run an
		// iteration: loopLimit 2 allows up to 3 iterations. Every depth tries every loop, so the
		// search may branch into |loops| to the power loopLimit + 1 paths.
		if(currentDepth > loopLimit)
			return null;
		
		// Every alternative loop starts from this same state. Without the restore, a failed branch
		// would leave the simulator partway through a loop.
		EfsmSimulationSnapshot preLoopSnapshot = simulator.makeSimulationSnapshot();
		
		for(List<EfsmTransition> loop : loops)
		{
			logger.log(LogLevel.DEBUG, logEntryHeader + ": trying to proceed with the loop: " + loop);
			simulator.loadSnapshot(preLoopSnapshot);

			// A copy is used, so a failed alternative leaves generatedSequence untouched.
			Sequence bufferedSequence = new Sequence();
			bufferedSequence.addVectors(generatedSequence.getVectors());
			
			// A branch's information is merged into the caller's map only when that branch reaches
			// the stop condition. Failed branches are discarded.
			Map<EfsmTransition, Set<ReachabilityInformation>> bufferedRiMap = new HashMap<EfsmTransition, Set<ReachabilityInformation>>();
			List<Vector> iterationVectors = performLoopIteration(loop, bufferedSequence, bufferedRiMap);
			if(iterationVectors != null)
			{
				bufferedSequence = traverseMixedLoop(loops, bufferedSequence, stopCondition, currentDepth + 1, bufferedRiMap);
				
				if(bufferedSequence != null)
				{
					// Unbuffer all the reachability information gained by traversing the loop
					for(Map.Entry<EfsmTransition, Set<ReachabilityInformation>> riMapEntry : bufferedRiMap.entrySet())
					{
						EfsmTransition transition = riMapEntry.getKey();
						if(reachabilityInfo.containsKey(transition))
							reachabilityInfo.get(transition).addAll(riMapEntry.getValue());
						else
							reachabilityInfo.put(transition, riMapEntry.getValue());
					}
					
					return bufferedSequence;
				}
			}
		}

		 return null;
	 }
	 
	/** Performes a loop iteration and returns transition inputs related to it, appends sequence and returns null if any of the transitions is untraversable.
	 * All the reachability information gained by traversing the given loop are buffered to the map */
	private List<Vector> performLoopIteration(List<EfsmTransition> loop, Sequence sequence, Map<EfsmTransition, Set<ReachabilityInformation>> riMap)
	{
		// Each vector is appended to sequence as soon as its transition is traversed, so every
		// transition is recorded against its own vector number. A null return leaves the simulator
		// wherever the failing transition stopped it.
		List<Vector> iterationVectors = new ArrayList<Vector>(loop.size());
		 
		for(EfsmTransition transition : loop)
		{
			Vector vector = traverseTransition(transition, sequence, riMap);
			if(vector != null)
			{
				iterationVectors.add(vector);
				sequence.addVector(vector);
			}
			else
			{
				logger.log(LogLevel.DEBUG, logEntryHeader + ": there is untraversable transition in the loop: " + transition);
				return null;
			}
		}

		 return iterationVectors;
	}
	
	/** Returns a resulting expression, which equals to the resulting value of the given variable - after execution of the given action */
	private Node getResultingSubstitution(Action action, NodeVariable variable)
	{
		List<Assignment> assignments = action.getAssignments();
		LinkedHashMap<NodeVariable, Node> substitutions = new LinkedHashMap<NodeVariable, Node>(assignments.size());
		
		for(Assignment assignment : assignments)
		{
			RangedVariable target = assignment.getTarget();
			Node value = assignment.getValue();
			
			// An assignment with both parts missing is skipped. One with only one part missing
			// fails the checks below.
			if(target == null && value == null)
				continue;
			
			InvariantChecks.checkNotNull(target);
			InvariantChecks.checkNotNull(value);

			NodeVariable targetVariable = target.getVariable();
			DataType dataType = targetVariable.getDataType();
			
			// Get a resulting expression in case of ranged variable
			if(target.isRanged())
			{
				// A slice write becomes a whole-vector value: the untouched upper and lower bits
				// are extracted from the old value and concatenated around the new slice. Example:
				// for an 8-bit x and x[5:2] = v the value is concat(x[7:6], v, x[1:0]); for x[7:0]
				// = v it is just v. Bounds must be constant nodes, with left not below right.
				if(!dataType.getTypeId().equals(DataTypeId.BIT_VECTOR))
					throw new IllegalArgumentException("Unsupported data type of ranged variable: " + dataType);
				
				Range range = target.getRange();
				NodeValue leftValueNode = (NodeValue) range.getLeft();
				NodeValue rightValueNode = (NodeValue) range.getRight();
				int leftValue = leftValueNode.getInteger().intValue();
				int rightValue = rightValueNode.getInteger().intValue();
				int dataTypeSize = dataType.getSize();
				
				if(leftValue < rightValue)
					throw new IllegalArgumentException("This type of subvectors is currently unsupported");
				
				NodeOperation upperSubvector = null;
				NodeOperation lowerSubvector = null;
				
				if(leftValue < dataTypeSize - 1)
				{
					NodeValue leftExtractIndex = new NodeValue(DataType.INTEGER.valueOf(String.valueOf(dataTypeSize - 1), 10));
					NodeValue rightExtractIndex = new NodeValue(DataType.INTEGER.valueOf(String.valueOf(leftValue + 1), 10));
					upperSubvector = new NodeOperation(StandardOperation.BVEXTRACT, new Node[] {leftExtractIndex, rightExtractIndex, targetVariable});
				}
				if(rightValue > 0)
				{
					NodeValue leftExtractIndex = new NodeValue(DataType.INTEGER.valueOf(String.valueOf(rightValue - 1), 10));
					NodeValue rightExtractIndex = new NodeValue(DataType.INTEGER.valueOf("0", 10));
					lowerSubvector = new NodeOperation(StandardOperation.BVEXTRACT, new Node[] {leftExtractIndex, rightExtractIndex, targetVariable});
				}
				
				if(upperSubvector != null && lowerSubvector != null)
					value = new NodeOperation(StandardOperation.BVCONCAT, new Node[] {upperSubvector, value, lowerSubvector});
				else if(upperSubvector != null)
					value = new NodeOperation(StandardOperation.BVCONCAT, new Node[] {upperSubvector, value});
				else if(lowerSubvector != null)
					value = new NodeOperation(StandardOperation.BVCONCAT, new Node[] {value, lowerSubvector});
			}

			// Substitute all the previous assignments into the current
			Set<NodeVariable> usedVariables = new HashSet<NodeVariable>(ExprUtils.getVariables(value));
			List<NodeBinding.BoundVariable> boundVariables = new ArrayList<NodeBinding.BoundVariable>(usedVariables.size());
			
			for(Map.Entry<NodeVariable, Node> substitutionEntry : substitutions.entrySet())
				if(usedVariables.contains(substitutionEntry.getKey()))
					boundVariables.add(NodeBinding.bindVariable(substitutionEntry.getKey(), substitutionEntry.getValue()));
			
			NodeBinding binding = new NodeBinding(value, boundVariables);
			value = Transformer.substituteAllBindings(binding);
			
			// Keep only the last assignment to the variable
			substitutions.remove(targetVariable);
			substitutions.put(targetVariable, value);
		}

		return substitutions.get(variable);
	}

	/** Inputs that aren't used in the sequence should be set randomly */
	private Vector fillUnusedInputsRandomly(Vector inputVector)
	{
		Efsm efsm = simulator.getStaticModel();
		Transaction randomlyFilledTransaction = new Transaction();

		logger.log(LogLevel.DEBUG, logEntryHeader + ": generating random values for unused inputs");
		
		// Fill randomly all the inputs that aren't set
		for(String inputName : efsm.getInputDataTypes().keySet())
			if(!inputVector.containsVariable(inputName))
			{
				Node invariantConstraint = efsm.getInvariantCondition(inputName);
				NodeValue value;
				
				if(invariantConstraint == null)
					value = new NodeValue(Random.newValue(efsm.getInputDataType(inputName)));
				// TODO: find another way to generate correct values for the given invariant
				else if(efsm.getInputDataType(inputName).getTypeId() == DataTypeId.LOGIC_INTEGER &&
						invariantConstraint instanceof NodeOperation && ((NodeOperation) invariantConstraint).getOperandCount() == 2 &&
						((NodeOperation) invariantConstraint).getOperand(0) instanceof NodeOperation && ((NodeOperation) invariantConstraint).getOperand(1) instanceof NodeOperation)
				{
					// This branch expects the invariant as x >= L and x <= R with constant right
					// operands; the outer operator is not checked. The value is L plus a random
					// integer mod (R - L), turned into a constant by the solver. Example: L = 3
					// and R = 10 give 3 + (r mod 7).
					NodeOperation invariantCondition1 = (NodeOperation) ((NodeOperation) invariantConstraint).getOperand(0);
					NodeOperation invariantCondition2 = (NodeOperation) ((NodeOperation) invariantConstraint).getOperand(1);
					
					if(!invariantCondition1.getOperationId().equals(StandardOperation.GREATEREQ) || !invariantCondition2.getOperationId().equals(StandardOperation.LESSEQ))
						throw new IllegalArgumentException("Such invariant is currently unsupported: " + invariantConstraint);
					
					int leftLimit = ((NodeValue) invariantCondition1.getOperand(1)).getInteger().intValue();
					int rightLimit = ((NodeValue) invariantCondition2.getOperand(1)).getInteger().intValue();
					
					NodeValue modulusValue = new NodeValue(Data.newInteger(rightLimit - leftLimit));
					NodeValue leftLimitValue = new NodeValue(Data.newInteger(leftLimit));
					value = new NodeValue(Random.newValue(DataType.INTEGER));
					NodeVariable boundInput = new NodeVariable(inputName, DataType.INTEGER);
					NodeOperation correctedRandomValue = new NodeOperation(StandardOperation.MOD, new Node[] {value, modulusValue});
					NodeOperation limitCorrectedRandomValue = new NodeOperation(StandardOperation.ADD, new Node[] {correctedRandomValue, leftLimitValue});
					NodeOperation wholeExpression = new NodeOperation(StandardOperation.EQ, new Node[] {boundInput, limitCorrectedRandomValue});
					
					SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(wholeExpression));
					if(result.getStatus() != SolverResult.Status.SAT)
						throw new RetrascopeRuntimeException("Failed to resolve invariant constraint on input " + inputName + " due to the errors: " + result.getErrors());
					// wholeExpression has the input as its only variable, so the first solver
					// variable is that input.
					value = new NodeValue(result.getVariables().iterator().next().getData());
				}
				else
				{
					// Other invariants are solved directly, so the value comes from the solver,
					// not from Random.
					SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(invariantConstraint));
					if(result.getStatus() != SolverResult.Status.SAT)
						throw new RetrascopeRuntimeException("Failed to resolve invariant constraint on input " + inputName + " due to the errors: " + result.getErrors());
					value = new NodeValue(result.getVariables().iterator().next().getData());
				}
				
				randomlyFilledTransaction.addVariable(inputName, value);
			}
		
		if(!randomlyFilledTransaction.isEmpty())
		{
			inputVector.addTransaction(randomlyFilledTransaction);
			logger.log(LogLevel.DEBUG, logEntryHeader + ": randomly generated transaction: " + randomlyFilledTransaction);
		}
		else
			logger.log(LogLevel.DEBUG, logEntryHeader + ": all inputs are already set");
		
		return inputVector;
	}

	/** This method should be called after generating a sequence or its part: buffered reachability information are added to the global ones, and newly reached transitions are marked as covered */
	private void unbufferReachabilityInformation(Map<EfsmTransition, Set<ReachabilityInformation>> bufferedRiMap)
	{
		// Transitions seen for the first time are marked covered here. After construction, this is
		// the only place coverage grows.
		for(Map.Entry<EfsmTransition, Set<ReachabilityInformation>> riMapEntry : bufferedRiMap.entrySet())
		{
			EfsmTransition transition = riMapEntry.getKey();
			if(reachabilityInformation.containsKey(transition))
				reachabilityInformation.get(transition).addAll(riMapEntry.getValue());
			else
			{
				totalCoverage.markTransitionAsCovered(transition);
				reachabilityInformation.put(transition, riMapEntry.getValue());
			}
		}
	}

	/** Returns a total test coverage, achieved by all the sequences generated */
	@Override
	public TestCoverage getTotalCoverage() 
	{
		return totalCoverage;
	}
}
