package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
import ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction.RandomEfsmTransitionChooser;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulationSnapshot;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.Vector;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

/**
 * Generates sequences of input vectors randomly.
 */
final class RandomFateGenerator extends AtomicTestGenerator {

	private final Logger logger;
	private final String logEntryHeader;
	
	/**
	 * Contains all available reachability information about all transitions being checked during
	 * the FATE test generation. This information helps the test generator during both goal
	 * reachability checking and path constraint generation.
	 */
	private Map<EfsmTransition, Set<ReachabilityInformation>> reachabilityInformation = null;

	/**
	 * Keeps track of the total coverage of the EFSM. 
	 */
	private EfsmTransitionCoverage totalCoverage;
	
	/**
	 * Collects successful input vectors and shapes a sequence out of them.
	 */
	private Sequence currentSequence;
	
	/**
	 * Represents the EFSM on which the inputs being generated operate.
	 */
	private final EfsmSimulator simulator;
	
	/**
	 * This key helps using just a single RandomFateGenerator for multiple FATE sessions.
	 */
	private long seed;
	
	/**
	 * Vector supplied through fixInputs. When it is non-null, its events and transactions are
	 * appended to every generated vector, it is the fallback when no transition can be enabled,
	 * and its values are bound into guards for variables that are neither inputs nor inner
	 * simulator variables.
	 */
	private Vector fixedVector;
	
	/**
	 * Raised when the next traversed transition has internal inputs also used in the fixed vector
	 * which makes traversing that transition impossible.
	 */
	private boolean wasForcedToChangeDirection;
	
	/**
	 * Creates a random generator for the given EFSM.
	 * 
	 * @param efsm The EFSM to generate tests for.
	 */
	RandomFateGenerator(Efsm efsm) {
		this.logEntryHeader = "EFSM.FATE.RandomGenerator." + efsm.getName();
		this.logger = Log.getLogger(this.getClass());
		this.simulator = new EfsmSimulator(efsm);
		this.fixedVector = null;
		this.totalCoverage = new EfsmTransitionCoverage(efsm);
		this.reachabilityInformation = new HashMap<EfsmTransition, Set<ReachabilityInformation>>(efsm.getTransitions().size());
		// Starts at 0, and each new sequence iterator increments it before use, so the first
		// sequence uses seed 1.
		this.seed = 0;
	}
	
	/**
	 * Returns the live map, so changes made by the caller are seen by this generator.
	 */
	Map<EfsmTransition, Set<ReachabilityInformation>> getReachabilityInformation() {
		return reachabilityInformation;
	}

	Efsm getEfsm() {
		return simulator.getStaticModel();
	}
	
	/**
	 * Returns the coverage achieved on the current sequence. Shall be called when calling the 
	 * generator in the cycle is finished.
	 * 
	 * @return The coverage being gained with the inputs generated the last time. 
	 */
	@Override
	public EfsmTransitionCoverage getSequenceCoverage() {
		return new EfsmTransitionCoverage(simulator.getCoverage());
	}

	/**
	 * Passing null turns the fixed-vector behaviour off again.
	 */
	void fixInputs(Vector vector) {
		this.fixedVector = vector;		
	}

	/**
	 * Returns a new iterator to go towards a next sequence. 
	 */
	@Override
	public Iterator<Vector> getNextSequenceIterator() {
		return new RandomFateSequenceIterator();
	}
	
	/**
	 * Generates a new input vector which traverses a randomly chosen transition from the current
	 * state (if possible), or resets the EFSM when it is in the preinitial state.
	 * 
	 * @return The constructed input vector; the fixed or an empty vector if the traversal failed. 
	 */
	Vector generateInputVectorRandomly() {
		logger.log(LogLevel.DEBUG, logEntryHeader + ": generating a new input vector");
		
		Vector vector = null;
		// Cleared on every call and set only inside enableGuardedAction, so it describes this call
		// alone.
		wasForcedToChangeDirection = false;
		EfsmSimulationSnapshot sourceStateSnapshot = null;
		EfsmTransition traversedTransition = null;
		
		// In the preinitial state only a reset is attempted. traversedTransition stays null, so no
		// reachability information or coverage is recorded for the reset.
		if (simulator.getCurrentState().equals(Efsm.PREINITIAL_STATE)) {
			vector = reset();
		} else {
			// The chooser is seeded per sequence, so different sequences can try transitions in a
			// different order from the same state.
			final RandomEfsmTransitionChooser chooser = 
					new RandomEfsmTransitionChooser(simulator.getStaticModel(), 
							simulator.getCurrentState(), seed);
			
			for (EfsmTransition transition = chooser.chooseNext(); transition != null; 
					transition = chooser.chooseNext()) {
				
				vector = traverseTransition(transition);
				
				if (vector != null) {
					traversedTransition = transition;
					// Taken before the vector is applied below, so it captures the source state of
					// the transition rather than the target.
					sourceStateSnapshot = simulator.makeSimulationSnapshot();
					break;
				}
			}
		}
		
		// Reached when every candidate transition failed or the reset failed. A vector is still
		// always produced and applied.
		if (vector == null) {
			if (fixedVector != null) {
				// A copy, so the random values filled in below stay out of the fixed vector.
				vector = new Vector();
				vector.addEvents(fixedVector.getEventList().getEvents());
				for (Transaction fixedTransaction : fixedVector.getTransactions()) {
					vector.addTransaction(fixedTransaction);
				}
				logger.log(LogLevel.DEBUG, logEntryHeader + ": failed to generate any vector. " + 
						"Applying the externally fixed vector: " + vector);
			} else {
				vector = new Vector();
				logger.log(LogLevel.WARNING, logEntryHeader + ": failed to generate any vector. " + 
						"Applying the empty vector: " + vector);
			}
		}
		
		// need to fill inputs that were not used. Will give them random values for now, 
		// then these values may be removed by the independence filter 
		vector = fillUnusedInputsRandomly(vector);
		
		// Input values must be set before events are processed, so the triggered guards see this
		// step's inputs.
		simulator.setInputValues(vector.getTransactions());
		simulator.processEvents(vector.getEventList());
		
		if (traversedTransition != null) {
			// The length is read before addVector below, so it equals the index of the vector
			// being added. For example, with 3 vectors already in the sequence, the new one is
			// recorded at position 3.
			ReachabilityInformation reachabilityInformation = new ReachabilityInformation(currentSequence, currentSequence.getLength(), sourceStateSnapshot, simulator.makeSimulationSnapshot());

			Set<ReachabilityInformation> transitionReachabilityInformation = this.reachabilityInformation.get(traversedTransition);
			if (transitionReachabilityInformation == null) {
				transitionReachabilityInformation = new HashSet<ReachabilityInformation>();
				this.reachabilityInformation.put(traversedTransition, transitionReachabilityInformation);
			}
			transitionReachabilityInformation.add(reachabilityInformation);
			
			// Only the chosen transition is marked as covered, even if the same inputs also enable
			// others.
			totalCoverage.markTransitionAsCovered(traversedTransition);
			// other transitions that could be traversed with the same inputs are not marked as traversed (they potentially contain these inputs)
		}
		
		// Fallback vectors, including empty ones, are appended as well, so the sequence length
		// always equals the number of calls.
		currentSequence.addVector(vector);
		
		return vector;
	}
	
	/**
	 * Resets the simulator's state with the first reset guarded action. This is some workaround
	 * which assumes that there is only one reset transition available.
	 * 
	 * @return A vector which resets the EFSM.
	 */
	private Vector reset() {
		logger.log(LogLevel.DEBUG, logEntryHeader + ": resetting the EFSM");
				
		simulator.reset();
		// Precondition: the model has at least one reset guarded action. Only the first one is
		// used.
		final Vector vector = enableGuardedAction(simulator.getStaticModel().getResetGuardedActions().iterator().next(), null);
		
		if (vector != null) {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": the EFSM has been reset successfully");
		} else {
			logger.log(LogLevel.WARNING, logEntryHeader + ": failed to reset the EFSM");			
		}
		
		return vector;
	}
	
	/**
	 * Creates an input vector for a single transition of the EFSM. 
	 * 
	 * @param transition The transition to traverse.
	 * 
	 * @return Null if the traversal was unsuccessful, a new vector which traverses the transition
	 *   otherwise.
	 */
	private Vector traverseTransition(EfsmTransition transition) {
		logger.log(LogLevel.DEBUG, logEntryHeader + ": traversing the transition: " + transition);

		Vector inputVector = generateInputsForTransition(transition, null);

		if (inputVector != null) {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition has been traversed successfully");
			logger.log(LogLevel.DEBUG, logEntryHeader + ": input vector: " + inputVector);
			logger.log(LogLevel.DEBUG, logEntryHeader + ": current totalCoverage: " + totalCoverage);			
		} else {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": failed to traverse the transition");			
		}

		return inputVector;
	}

	/**
	 * Checks that the transition starts in the simulator's current state and tries to construct
	 * a vector of input values enabling its guarded action.
	 *   
	 * @param transition The transition to traverse.
	 * @param additionalExpression An additional expression to be used to generate the input vector
	 *   in addition to the transition's guard expression. If null, only the guard expression of
	 *   the transition itself is used.
	 * @return Null if the input vector construction failed, an appropriate input vector otherwise.
	 */
	private Vector generateInputsForTransition(
			EfsmTransition transition, Node additionalExpression) {
		
		// Precondition: the simulator must already be in the transition's source state. Otherwise
		// an IllegalArgumentException is thrown.
		if (!simulator.getCurrentState().equals(transition.getSourceState())) {
			throw new IllegalArgumentException("The current state of the simulator doesn't match"
					+ " the transition's source state: " + simulator.getCurrentState() + " vs " 
					+ transition.getSourceState());
		}

		return enableGuardedAction(transition.getGuardedAction(), additionalExpression);
	}

	/**
	 * Creates a vector which allows to enable the specified guarded action edge in the EFSM being
	 * simulated.
	 * 
	 * @param guardedAction The action enabling of which is required.
	 * @param additionalExpression The additional expression to be used to compose the vector.
	 * @return Null if the enabling vector construction failed.
	 */
	private Vector enableGuardedAction(GuardedAction guardedAction, Node additionalExpression) {
		logger.log(LogLevel.DEBUG, logEntryHeader + ": enabling the guarded action: " + guardedAction);
				
		if (fixedVector != null) {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": fixed inputs: " + fixedVector);
			final EventList gaEventList = new EventList();
			gaEventList.addEvents(guardedAction.getClocks());
			
			// A guarded action whose clocks conflict with the fixed events can never fire together
			// with the fixed vector. This is reported as a forced change of direction.
			if (!gaEventList.compatibleWith(fixedVector.getEventList())) {
				logger.log(LogLevel.DEBUG, logEntryHeader + ": the transition isn't compatible with the fixed events");
				wasForcedToChangeDirection = true;
				return null;
			}
		}
		
		Node guardExpression = guardedAction.getGuard().toNode();
		
		final Collection<NodeVariable> usedVariables = ExprUtils.getVariables(guardExpression);
		final List<NodeBinding.BoundVariable> bindingList = new ArrayList<NodeBinding.BoundVariable>(usedVariables.size());
		boolean intersectionWithFixedVector = false;
		
		// Inputs may have invariants, and these invariants should also be explored.
		final Set<Node> inputConstraints = new HashSet<Node>();
		final Efsm efsm = simulator.getStaticModel();
		
		// Inputs stay free for the solver and only contribute their invariants. Inner variables
		// are replaced by their current values. Names found in neither place nor in the fixed
		// vector also stay free, but their solved values are dropped later by the input filter.
		for (NodeVariable usedVariable : usedVariables) {
			final String variableName = usedVariable.getName();

			if (efsm.containsInput(variableName)) {
				// This is an EFSM's input, so only its invariant (if any) is collected
				final Node variableConstraint = efsm.getInvariantCondition(variableName);
				
				if (variableConstraint != null) {
					inputConstraints.add(variableConstraint);
				}
			} else {
				// It's not an input, so it has to be one of simulator's variables or a local scalar variable defined by the testing engine
				final Map<String, NodeValue> innerVariables = simulator.getInnerValues();
				
				// An inner simulator value takes precedence over a fixed-vector value with the
				// same name.
				if (innerVariables.containsKey(variableName)) {
					bindingList.add(NodeBinding.bindVariable(usedVariable, innerVariables.get(variableName)));
				} else if (fixedVector != null &&  fixedVector.containsVariable(variableName)) {
					// This flag only matters if the solver fails. In that case the failure is
					// attributed to the fixed inputs.
					intersectionWithFixedVector = true;
					bindingList.add(NodeBinding.bindVariable(usedVariable, fixedVector.getValue(variableName)));							
				}
			}
		}

		// Substituting all found bound variables with their current values.
		guardExpression = Transformer.substituteAllBindings(new NodeBinding(guardExpression, bindingList));
		
		// Now combining all the constraints during composing a logical expression.		
		Constraint targetConstraint = ConstraintUtils.newConstraint(guardExpression);
		final StringBuilder logMessageBuilder = new StringBuilder(logEntryHeader);
		logMessageBuilder.append(": trying to generate an input vector for the guard expression ").append(guardExpression);
		
		if (additionalExpression != null) {
			logMessageBuilder.append("\n").
				append("Additional constraint: ").append(additionalExpression);
			
			final Constraint additionalConstraint = ConstraintUtils.newConstraint(additionalExpression);
			targetConstraint = ConstraintCombiner.makeConjunction(targetConstraint, additionalConstraint);
			
			// Only input invariants are gathered from the additional expression. Its non-input
			// variables are not bound to current values.
			for (NodeVariable usedVariable : ExprUtils.getVariables(additionalExpression)) {
				final String variableName = usedVariable.getName();

				if (efsm.containsInput(variableName)) {
					// This is an EFSM's input, so only its invariant (if any) is collected
					final Node variableConstraint = efsm.getInvariantCondition(variableName);
					
					if (variableConstraint != null) {
						inputConstraints.add(variableConstraint);
					}
				}
			}
		}
		
		// if there are inputs related to the guard or the additional expression,
		// their constraints should be explored	
		if (!inputConstraints.isEmpty()) {
			// The set ensures that an invariant shared by several inputs appears only once in the
			// conjunction.
			final Node inputConstraint = 
					ExprUtils.getConjunction(inputConstraints.toArray(new Node[inputConstraints.size()]));
			logMessageBuilder.append("\n").
				append("Constraint on inputs: ").append(inputConstraint);
			
			targetConstraint =
				ConstraintCombiner.makeConjunction(targetConstraint,
						ConstraintUtils.newConstraint(inputConstraint));
		}

		logger.log(LogLevel.DEBUG, logMessageBuilder.toString());
		
		final SolverResult solverResult = ConstraintUtils.solve(targetConstraint);
		
		// Any status other than SAT, including unknown or error results, is treated as a failed
		// traversal.
		if (solverResult.getStatus().equals(SolverResult.Status.SAT)) {
			Vector inputVector = new Vector();
			Transaction transaction = new Transaction();
			
			for (Variable variable : solverResult.getVariables()) {
				final String variableName = variable.getName();
				// Filtering out all variables other than actual inputs
				if (simulator.getStaticModel().getInputDataTypes().containsKey(variableName)) {
					transaction.addVariable(variableName, new NodeValue(variable.getData()));
				}
			}

			inputVector.addEvents(guardedAction.getClocks());
			// A guard with no inputs yields a vector that holds only the clock events.
			if (!transaction.isEmpty()) {
				inputVector.addTransaction(transaction);
			}
			logger.log(LogLevel.DEBUG, logEntryHeader + ": the input vector has been generated successfully: " + inputVector);
			
			// The fixed events and transactions are appended after the generated ones.
			if (fixedVector != null) {
				inputVector.addEvents(fixedVector.getEventList().getEvents());
				
				for (Transaction fixedTransaction : fixedVector.getTransactions()) {
					inputVector.addTransaction(fixedTransaction);
				}
			}
			
			return inputVector;
		} else {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": failed to generate an input vector");			
			// Set only when the guard depended on fixed-vector values, because otherwise the guard
			// is unsatisfiable regardless of the fixed inputs.
			wasForcedToChangeDirection = intersectionWithFixedVector;
			return null;
		}
	}

	/**
	 * Fills the inputs that were not assigned in the generated vector.
	 * 
	 * @param inputVector The vector which must be filled with randomly generated values for
	 *   all unused inputs.
	 * @return The input vector completely filled with values.
	 */
	private Vector fillUnusedInputsRandomly(Vector inputVector) {
		final Efsm efsm = simulator.getStaticModel();
		final Transaction randomlyFilledTransaction = new Transaction();
		
		logger.log(LogLevel.DEBUG, logEntryHeader + ": generating random values for unused inputs");
		
		// Inputs already present in the vector keep their values. Only missing ones are filled.
		for (String inputName : efsm.getInputDataTypes().keySet()) {
			if (!inputVector.containsVariable(inputName)) {
				final Node constraint = efsm.getInvariantCondition(inputName);
				NodeValue value;
				
				if (constraint == null) {
					value = new NodeValue(Random.newValue(efsm.getInputDataType(inputName)));
				} else {
					// This case covers integer invariants made of two comparison operands, for
					// example x >= 2 and x <= 9. The bound must be the second operand of each
					// comparison and must be a constant value.
					if (efsm.getInputDataType(inputName).getTypeId() == DataTypeId.LOGIC_INTEGER 
							&& constraint instanceof NodeOperation
							&& ((NodeOperation) constraint).getOperandCount() == 2
							&& ((NodeOperation) constraint).getOperand(0) instanceof NodeOperation
							&& ((NodeOperation) constraint).getOperand(1) instanceof NodeOperation) {
						
						NodeOperation firstCondition = (NodeOperation) ((NodeOperation) constraint).getOperand(0);
						NodeOperation secondCondition = (NodeOperation) ((NodeOperation) constraint).getOperand(1);						
						
						if (!firstCondition.getOperationId().equals(StandardOperation.GREATEREQ) ||
								!secondCondition.getOperationId().equals(StandardOperation.LESSEQ)) {
							// Any other pair of comparison kinds in this shape is rejected.
							throw new IllegalArgumentException("Such invariant is currently unsupported: " + constraint);
						}
						
						int min = ((NodeValue) firstCondition.getOperand(1)).getInteger().intValue();
						int max = ((NodeValue) secondCondition.getOperand(1)).getInteger().intValue();
						
						// Both bounds are inclusive
						NodeValue modulus = new NodeValue(Data.newInteger(max - min + 1));
						NodeValue minValueNode = new NodeValue(Data.newInteger(min));
						
						// The randomness comes from this value. The solver only evaluates the
						// modulo and addition for the target variable.
						value = new NodeValue(Random.newValue(DataType.INTEGER));
						NodeVariable targetVariable = new NodeVariable(inputName, DataType.INTEGER);
						NodeOperation moduledValueComputation = new NodeOperation(StandardOperation.MOD, new Node[] { value, modulus });
						NodeOperation valueComputation = new NodeOperation(StandardOperation.ADD, new Node[] { moduledValueComputation, minValueNode });
						NodeOperation assignment = new NodeOperation(StandardOperation.EQ, new Node[] { targetVariable, valueComputation });
						final SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(assignment));
						
						if (result.getStatus() != SolverResult.Status.SAT) {
							throw new RetrascopeRuntimeException("Failed to resolve invariant constraint on input " + 
									inputName + " due to the errors: " + result.getErrors());
						}
						
						// The constraint mentions only the target variable, so the first result
						// variable is that input.
						value = new NodeValue(result.getVariables().iterator().next().getData());
					} else {
						// For invariants of any other shape, the solver supplies a satisfying
						// value and the first result variable is taken. That value is not drawn
						// randomly here.
						final SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(constraint));
						
						if (result.getStatus() != SolverResult.Status.SAT) {
							throw new RetrascopeRuntimeException("Failed to resolve invariant constraint on"
									+ "input " + inputName + " due to the errors: " + result.getErrors());
						}
						
						value = new NodeValue(result.getVariables().iterator().next().getData());
					}
				}
				
				randomlyFilledTransaction.addVariable(inputName, value);
			}
		}	

		// An empty transaction is not added when every input was already set.
		if (!randomlyFilledTransaction.isEmpty()) {
			inputVector.addTransaction(randomlyFilledTransaction);
			logger.log(LogLevel.DEBUG, logEntryHeader + ": randomly generated transaction: " + randomlyFilledTransaction);
		} else {
			logger.log(LogLevel.DEBUG, logEntryHeader + ": all inputs are already set");				
		}
		
		return inputVector;
	}

	boolean wasForcedToChangeDirection() {
		return wasForcedToChangeDirection;
	}

	/**
	 * A sequence iterator generating a random sequence of vectors.
	 */
	private class RandomFateSequenceIterator implements Iterator<Vector> {

		/**
		 * Prepares a new iterator to return vectors for a new sequence. This new sequence is thus
		 * supposed to be different from the previous one.
		 */
		private RandomFateSequenceIterator() {
			// Starting an iterator resets the simulator and replaces currentSequence. Any previous
			// sequence is then no longer tracked by this generator.
			simulator.reset();
			seed++;
			currentSequence = new Sequence();
		}

		/**
		 * Determines whether another vector can be obtained. 
		 * 
		 * @return Always true.
		 */
		@Override
		public boolean hasNext() {
			// randomly calling this method is allowed always
			return true;
		}

		/**
		 * Obtains another vector to be applied.
		 * 
		 * @return The vector corresponding to the next input.
		 */
		@Override
		public Vector next() {
			// hasNext always returns true, so next never returns null and the caller decides when
			// a sequence ends.
			if (hasNext()) {
				// the sequence can be continued
				return generateInputVectorRandomly();
			}
			
			return null;
		}

		/**
		 * Remove has no sense in the EFSM test generation and thus is not supported.
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove");
		}

	}

	/**
	 * Accumulates over all sequences, unlike getSequenceCoverage, which reflects the simulator
	 * since its last reset.
	 */
	@Override
	public TestCoverage getTotalCoverage() {
		return totalCoverage;
	}

}
