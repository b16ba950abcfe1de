/*
 * Converts the top Module's CFG into an EfsmModel with one Efsm per module. start first collects
 * modules in pre-order and finds each module's clock and state variables. CgaaSwitchSplitter then
 * walks the CFG and fills oldNewMap. rebuild relinks the new nodes from that map, so it must run
 * after the walk. collectPaths lists every path of each rebuilt process, and combine crosses the
 * lists of all processes. buildEfsm sorts the joined paths into reset and transition paths and
 * explores state valuations breadth-first from the initial state.
 */
package ru.galrivex.retrascope.engine.cgaa.transformer.efsm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.model.basis.VariableDeclaration;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.BasicBlock;
import ru.galrivex.retrascope.model.cfg.Case;
import ru.galrivex.retrascope.model.cfg.CfgModelNode;
import ru.galrivex.retrascope.model.cfg.CfgWalker;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.model.cfg.Process;
import ru.galrivex.retrascope.model.cfg.Source;
import ru.galrivex.retrascope.model.cfg.Switch;
import ru.galrivex.retrascope.model.cfg.Wait;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

/**
 * Transforms the CFG of a design into EFSMs, one per module, the top module's first. Switches on
 * state variables are split first, so that every path through a process decides its source state
 * by predicates over state variables alone. States are valuations of the state variables.
 */
public final class CgaaEfsmTransformer extends Engine {
	public static final String ENGINE_ID = "cgaa-efsm-transformer";

	public CgaaEfsmTransformer() {
		super(ENGINE_ID, Module.TYPE, EfsmModel.TYPE);
	}

	@Override
	public EfsmModel start(Map<EntityType, Entity> inputs) {
		// The Module entity is the only input type this engine declares.
		final Module top = (Module) inputs.get(Module.TYPE);
		final List<Module> modules = new ArrayList<>();
		// Pre-order, so the top module comes first and its EFSM is added first.
		collectModules(top, modules);
		final Map<Module, Set<NodeVariable>> clockMap = new HashMap<>();
		final Map<Module, Set<NodeVariable>> stateMap = new HashMap<>();
		for (Module module : modules) {
			clockMap.put(module, getClockVariables(module));
			stateMap.put(module, getStateVariables(module));
		}
		// Filled by the splitter and keyed by old node; element 0 of each list is the new node
		// that stands in for the old one when edges are relinked.
		final Map<CfgModelNode, List<CfgModelNode>> oldNewMap = new HashMap<>();
		final CgaaSwitchSplitter splitter = new CgaaSwitchSplitter();
		splitter.setOldNewMap(oldNewMap);
		splitter.setClockMap(clockMap);
		splitter.setStateMap(stateMap);
		new CfgWalker(splitter).start(top);

		final EfsmModel model = new EfsmModel();
		for (Module module : modules) {
			final List<List<Path>> processPaths = new ArrayList<>();
			for (Process process : module.getProcesses()) {
				// Taken before rebuild because rebuild relinks the new nodes; path enumeration
				// then starts from the new process's first child only.
				final Process newProcess = (Process) oldNewMap.get(process).get(0);
				rebuild(process, oldNewMap);
				final List<Path> paths = new ArrayList<>();
				collectPaths(newProcess.getChildren().iterator().next(), new Path(), paths,
						Collections.newSetFromMap(new IdentityHashMap<>()));
				processPaths.add(paths);
			}
			model.addEfsm(buildEfsm(module, clockMap.get(module), stateMap.get(module), combine(processPaths)));
		}
		return model;
	}

	private static void collectModules(Module module, List<Module> modules) {
		modules.add(module);
		for (Module child : module.getModules()) {
			collectModules(child, modules);
		}
	}

	/**
	 * Every node reached from the Sources of the module's processes.
	 */
	private static List<CfgModelNode> getNodes(Module module) {
		// Breadth-first over children from every process's children; the Process nodes themselves
		// aren't listed, and a node shared by several processes is listed once.
		final Set<CfgModelNode> reached = Collections.newSetFromMap(new IdentityHashMap<>());
		final Deque<CfgModelNode> queue = new ArrayDeque<>();
		for (Process process : module.getProcesses()) {
			queue.addAll(process.getChildren());
		}
		final List<CfgModelNode> nodes = new ArrayList<>();
		while (!queue.isEmpty()) {
			final CfgModelNode node = queue.poll();
			if (reached.add(node)) {
				nodes.add(node);
				queue.addAll(node.getChildren());
			}
		}
		return nodes;
	}

	private static Set<NodeVariable> getClockVariables(Module module) {
		final Set<NodeVariable> clocks = new LinkedHashSet<>();
		for (CfgModelNode node : getNodes(module)) {
			// A switch that tests an event names the clock: a clk'event test adds clk.
			if (node instanceof Switch && ((Switch) node).getEvent() != null) {
				clocks.add(((Switch) node).getEvent().getRangedVariable().getVariable());
			}
		}
		return clocks;
	}

	/**
	 * Non-input variables that some switch condition reads and that are assigned, only whole and
	 * only constants.
	 */
	private static Set<NodeVariable> getStateVariables(Module module) {
		final Set<NodeVariable> conditionVariables = new LinkedHashSet<>();
		final Set<NodeVariable> constantTargets = new LinkedHashSet<>();
		final Set<NodeVariable> otherTargets = new LinkedHashSet<>();
		for (CfgModelNode node : getNodes(module)) {
			if (node instanceof Switch && ((Switch) node).getCondition() != null) {
				conditionVariables.addAll(ExprUtils.getVariables(((Switch) node).getCondition()));
			} else if (node instanceof BasicBlock) {
				for (Assignment assignment : ((BasicBlock) node).getAssignments()) {
					// Constant means a whole-variable target and a literal value. A variable
					// assigned both 0 and cnt + 1 lands in both sets, so the otherTargets check
					// excludes it even if a condition reads it.
					final boolean constant = !assignment.getTarget().isRanged() && assignment.getValue() instanceof NodeValue;
					(constant ? constantTargets : otherTargets).add(assignment.getTarget().getVariable());
				}
			}
		}
		final Set<NodeVariable> stateVariables = new LinkedHashSet<>();
		// Declarations set the order of the result; a variable that isn't declared in the module
		// or its processes is never a state variable.
		for (NodeVariable variable : getDeclarations(module).keySet()) {
			if (conditionVariables.contains(variable) && constantTargets.contains(variable)
					&& !otherTargets.contains(variable) && !isInput(variable)) {
				stateVariables.add(variable);
			}
		}
		return stateVariables;
	}

	private static boolean isInput(NodeVariable variable) {
		// Only a variable whose user data is VariableData typed INPUT counts; one without
		// VariableData is treated as not an input.
		return variable.getUserData() instanceof VariableData
				&& ((VariableData) variable.getUserData()).getVariableType() == VariableType.INPUT;
	}

	private static Map<NodeVariable, VariableDeclaration> getDeclarations(Module module) {
		// A process declaration replaces a module declaration with the same variable key.
		final Map<NodeVariable, VariableDeclaration> declarations = new LinkedHashMap<>(module.getVariableDeclarations());
		for (Process process : module.getProcesses()) {
			declarations.putAll(process.getVariableDeclarations());
		}
		return declarations;
	}

	/**
	 * Links the new nodes as the old ones are linked. An edge from a switch to its case is already
	 * linked by the splitter; an edge into a split switch leads to the first node of its sub-graph.
	 */
	private static void rebuild(Process process, Map<CfgModelNode, List<CfgModelNode>> oldNewMap) {
		final Set<CfgModelNode> reached = Collections.newSetFromMap(new IdentityHashMap<>());
		// Relinks only nodes reachable from the process's children; the edge from the Process node
		// itself isn't relinked here.
		final Deque<CfgModelNode> queue = new ArrayDeque<>(process.getChildren());
		while (!queue.isEmpty()) {
			final CfgModelNode node = queue.poll();
			if (!reached.add(node)) {
				continue;
			}
			for (CfgModelNode child : node.getChildren()) {
				// Any Wait child aborts the whole transform.
				if (child instanceof Wait) {
					throw new UnsupportedOperationException("Wait statements are not supported: " + child);
				}
				queue.add(child);
				// Edges out of a switch are skipped because the splitter already linked
				// switch-to-case edges.
				if (!(node instanceof Switch)) {
					oldNewMap.get(node).get(0).addChild(getEntry(oldNewMap.get(child)));
				}
			}
		}
	}

	/**
	 * When a sub-graph starts with a Source, its only child is detached and stored at index 0. A
	 * later edge into the same old node then gets that child directly instead of detaching again.
	 */
	private static CfgModelNode getEntry(List<CfgModelNode> subGraph) {
		final CfgModelNode entry = subGraph.get(0);
		if (entry instanceof Source) {
			final CfgModelNode first = entry.getOnlyChild();
			entry.removeChild(first);
			subGraph.set(0, first);
			return first;
		}
		return entry;
	}

	/**
	 * A path through a process graph: the predicates of the cases taken, the events tested and the
	 * assignments made, in order.
	 */
	private static final class Path {
		private final List<Node> predicates = new ArrayList<>();
		private final List<Event> clocks = new ArrayList<>();
		private final List<Assignment> assignments = new ArrayList<>();

		private Path copy() {
			final Path path = new Path();
			path.add(this);
			return path;
		}

		private void add(Path other) {
			predicates.addAll(other.predicates);
			clocks.addAll(other.clocks);
			assignments.addAll(other.assignments);
		}
	}

	private static void collectPaths(CfgModelNode node, Path path, List<Path> paths, Set<CfgModelNode> onPath) {
		// A node stays in onPath only while its branch is being explored (it is removed at the
		// end). A join reached by two branches is therefore walked once per branch, and only a
		// node met twice on one branch is a loop.
		if (!onPath.add(node)) {
			throw new UnsupportedOperationException("Loops are not supported: " + node + " is reached twice.");
		}
		final Path current = path.copy();
		if (node instanceof Case) {
			final Switch parent = (Switch) node.getOnlyParent();
			// A case under a clock-event switch adds the event, not a predicate.
			if (parent.getEvent() != null) {
				current.clocks.add(parent.getEvent());
			} else {
				current.predicates.add(getPredicate(parent.getCondition(), ((Case) node).getValues()));
			}
		} else if (node instanceof BasicBlock) {
			current.assignments.addAll(((BasicBlock) node).getAssignments());
		}
		// Only a node without children ends a path; each leaf reached by a different branch gives
		// its own Path.
		if (!node.hasChildren()) {
			paths.add(current);
		}
		for (CfgModelNode child : node.getChildren()) {
			collectPaths(child, current, paths, onPath);
		}
		onPath.remove(node);
	}

	/**
	 * cond for a true case, NOT cond for a false one, otherwise cond equal to one of the values.
	 */
	private static Node getPredicate(Node condition, List<NodeValue> values) {
		// Values [true] give cond, [false] give NOT cond, and values [1, 2] give cond = 1 OR cond
		// = 2.
		if (values.equals(List.of(NodeValue.newBoolean(true)))) {
			return condition;
		}
		if (values.equals(List.of(NodeValue.newBoolean(false)))) {
			return new NodeOperation(StandardOperation.NOT, condition);
		}
		final List<Node> equalities = new ArrayList<>();
		for (NodeValue value : values) {
			equalities.add(new NodeOperation(StandardOperation.EQ, condition, value));
		}
		return ExprUtils.getDisjunction(equalities.toArray(new Node[0]));
	}

	/**
	 * One path for each choice of one path from every process, joined in process order.
	 */
	private static List<Path> combine(List<List<Path>> processPaths) {
		// Starts from one empty path so the first process's paths are copied in unchanged.
		// Processes with 3 and 4 paths give 12 joined paths, and a process with no paths makes the
		// result empty.
		List<Path> combined = List.of(new Path());
		for (List<Path> paths : processPaths) {
			final List<Path> next = new ArrayList<>();
			for (Path prefix : combined) {
				for (Path path : paths) {
					final Path joined = prefix.copy();
					joined.add(path);
					next.add(joined);
				}
			}
			combined = next;
		}
		return combined;
	}

	private static Efsm buildEfsm(Module module, Set<NodeVariable> clocks, Set<NodeVariable> stateVariables, List<Path> paths) {
		final Efsm efsm = new Efsm(module.getName());
		// Input variables, except clocks, become EFSM inputs with their invariants; clocks and all
		// other variables become inner variables with their initial values.
		for (Map.Entry<NodeVariable, VariableDeclaration> declaration : getDeclarations(module).entrySet()) {
			final NodeVariable variable = declaration.getKey();
			if (isInput(variable) && !clocks.contains(variable)) {
				efsm.addInput(variable, declaration.getValue().getInvariant());
			} else {
				efsm.addInnerVariable(variable, declaration.getValue().getInitValue());
			}
		}

		final List<Path> transitionPaths = new ArrayList<>();
		Map<NodeVariable, NodeValue> initialValuation = null;
		for (Path path : paths) {
			// A path whose getResetValuation is null is a transition path; the rest become reset
			// actions.
			final Map<NodeVariable, NodeValue> valuation = getResetValuation(efsm, stateVariables, path);
			if (valuation == null) {
				transitionPaths.add(path);
				continue;
			}
			// The first reset path fixes the initial state, though every reset path is added as a
			// reset guarded action.
			if (initialValuation == null) {
				initialValuation = valuation;
			}
			efsm.addResetGuardedAction(new GuardedAction(new Guard(path.predicates), new Action(path.assignments), path.clocks));
		}
		// Without a reset path, the initial state is the declared initial value of each state
		// variable, and an unguarded reset action assigns those values.
		if (initialValuation == null) {
			initialValuation = new LinkedHashMap<>();
			final List<Assignment> assignments = new ArrayList<>();
			for (NodeVariable variable : stateVariables) {
				final NodeValue value = (NodeValue) efsm.getInnerVariables().get(variable);
				initialValuation.put(variable, value);
				assignments.add(new Assignment(new RangedVariable(variable), value));
			}
			efsm.addResetGuardedAction(new GuardedAction(new Guard(List.of()), new Action(assignments), List.of()));
		}
		efsm.setInitialState(getState(initialValuation));

		final Map<EfsmState, Map<NodeVariable, NodeValue>> valuations = new LinkedHashMap<>();
		// Maps each state found so far to its valuation; the queue drives a breadth-first search
		// from the initial valuation.
		valuations.put(getState(initialValuation), initialValuation);
		final Deque<Map<NodeVariable, NodeValue>> queue = new ArrayDeque<>(List.of(initialValuation));
		while (!queue.isEmpty()) {
			final Map<NodeVariable, NodeValue> source = queue.poll();
			// Binds each state variable to its value in the source state, so predicates over state
			// variables alone become ground.
			final List<NodeBinding.BoundVariable> bindings = new ArrayList<>();
			for (Map.Entry<NodeVariable, NodeValue> value : source.entrySet()) {
				bindings.add(NodeBinding.bindVariable(value.getKey(), value.getValue()));
			}
			for (Path path : transitionPaths) {
				final List<Node> statePredicates = new ArrayList<>();
				final List<Node> guard = new ArrayList<>();
				for (Node predicate : path.predicates) {
					final Node substituted = Transformer.substituteAllBindings(new NodeBinding(predicate, bindings));
					(stateVariables.containsAll(ExprUtils.getVariables(predicate)) ? statePredicates : guard).add(substituted);
				}
				if (!holds(ExprUtils.getConjunction(statePredicates.toArray(new Node[0])))) {
					continue;
				}
				// The destination starts as the source and changes only for assignments to state
				// variables. The cast relies on state variables being assigned only constants.
				final Map<NodeVariable, NodeValue> destination = new LinkedHashMap<>(source);
				for (Assignment assignment : path.assignments) {
					if (stateVariables.contains(assignment.getTarget().getVariable())) {
						destination.put(assignment.getTarget().getVariable(), (NodeValue) assignment.getValue());
					}
				}
				// A destination whose state is already a key isn't queued again, so exploration
				// stops once no path yields a new state.
				if (valuations.putIfAbsent(getState(destination), destination) == null) {
					queue.add(destination);
				}
				// One transition for each source state and each path whose state predicates hold.
				// The action keeps all of the path's assignments, including those to variables
				// that aren't state variables.
				efsm.addTransition(new EfsmTransition(getState(source), getState(destination),
						new GuardedAction(new Guard(guard), new Action(path.assignments), path.clocks)));
			}
		}
		return efsm;
	}

	/**
	 * The state a reset path sets: its predicates read inputs only and its action assigns
	 * constants only, to every state variable. Null for any other path.
	 */
	private static Map<NodeVariable, NodeValue> getResetValuation(Efsm efsm, Set<NodeVariable> stateVariables, Path path) {
		// A predicate reading anything but an input disqualifies the path: rst = '1' passes, while
		// state = "01" returns null.
		for (Node predicate : path.predicates) {
			for (NodeVariable variable : ExprUtils.getVariables(predicate)) {
				if (!efsm.containsInput(variable.getName())) {
					return null;
				}
			}
		}
		final Map<NodeVariable, NodeValue> valuation = new LinkedHashMap<>();
		for (NodeVariable variable : stateVariables) {
			// Null marks a state variable the path hasn't assigned yet; a path that assigns only
			// cnt leaves state null and is rejected at the end.
			valuation.put(variable, null);
		}
		for (Assignment assignment : path.assignments) {
			// One non-constant or ranged assignment disqualifies the whole path, even when it
			// targets a variable that isn't a state variable.
			if (!(assignment.getValue() instanceof NodeValue) || assignment.getTarget().isRanged()) {
				return null;
			}
			if (stateVariables.contains(assignment.getTarget().getVariable())) {
				valuation.put(assignment.getTarget().getVariable(), (NodeValue) assignment.getValue());
			}
		}
		return valuation.containsValue(null) ? null : valuation;
	}

	private static boolean holds(Node groundPredicate) {
		// Only a SAT status counts as holding.
		return ConstraintUtils.solve(ConstraintUtils.newConstraint(groundPredicate)).getStatus() == SolverResult.Status.SAT;
	}

	/**
	 * Named by the valuation, such as state=01; a module without state variables has the single
	 * state "all".
	 */
	private static EfsmState getState(Map<NodeVariable, NodeValue> valuation) {
		// One name=value pair per variable, joined by commas in the valuation's key order.
		// Destinations copy their source's map, so the order stays the same across the search.
		return new EfsmState(valuation.isEmpty() ? "all" : valuation.entrySet().stream()
				.map(entry -> entry.getKey().getName() + "=" + entry.getValue()).collect(Collectors.joining(",")));
	}
}
