/*
 * Rebuilds a control-flow graph node by node, recording for each old node a list of its new nodes
 * in the inherited old-to-new map. Modules, processes, basic blocks, merges and sinks become
 * single fresh nodes, while each switch becomes a sub-graph. A switch is split when its condition
 * is a NOT, AND, OR, XOR or IMPL over an operation on one state variable of the current module. It
 * is then expanded into switches that each test one operand with true and false cases, ending in a
 * true merge and a false merge that take the place of the original true and false cases. Other
 * switches are copied as one switch with copies of their cases. The state map must be set, and a
 * module must be visited before its switches, because the split test reads the state variables of
 * the module held in current.
 */
package ru.galrivex.retrascope.engine.cgaa.transformer.efsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.expression.ExprTreeVisitor;
import ru.galrivex.fortress.expression.ExprTreeVisitorDefault;
import ru.galrivex.fortress.expression.ExprTreeWalker;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.util.CollectionUtils;
import ru.galrivex.retrascope.model.cfg.BasicBlock;
import ru.galrivex.retrascope.model.cfg.Case;
import ru.galrivex.retrascope.model.cfg.CfgModelNode;
import ru.galrivex.retrascope.model.cfg.CfgNode;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.model.cfg.Merge;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.model.cfg.Process;
import ru.galrivex.retrascope.model.cfg.Sink;
import ru.galrivex.retrascope.model.cfg.Source;
import ru.galrivex.retrascope.model.cfg.Switch;

/**
 * Provides transformation of process code block to an appropriate sub-graph.
 */
final class CgaaSwitchSplitter extends MapCfgVisitor {
	/**
	 * Module last passed to onModuleBegin; isSplittable looks up its state variables in the state
	 * map.
	 */
	private Module current;

	@Override
	public void onModuleBegin(Module module) {
		current = module;
		// The new module keeps the name and variable mapping, and the old module maps to a
		// one-element list, as every node except a switch does here.
		final Module newModule = new Module(module.getName());
		newModule.setVariablesMapping(module.getVariablesMapping());
		getOldNewMap().put(module, Collections.singletonList(newModule));
	}

	@Override
	public void onProcessBegin(Process process) {
		// The copy keeps the initial flag and sensitivity list, and gets a fresh source and sink;
		// the new source is added both as a child and as a node of the process.
		final Process newProcess = new Process(process.isInitial());
		newProcess.setSensitivityList(process.getSensitivityList());
		final Source newSource = new Source();
		final Sink newSink = new Sink();
		newProcess.addChild(newSource);
		newProcess.addNode(newSource);
		newProcess.addNode(newSink);
		// The old source and sink are found among the old process nodes so they get map entries
		// pointing to the new ones.
		getOldNewMap().put(CfgUtils.getSource(process.getNodes()), Collections.singletonList(newSource));
		getOldNewMap().put(CfgUtils.getSink(process.getNodes()), Collections.singletonList(newSink));
		getOldNewMap().put(process, Collections.singletonList(newProcess));
	}

	@Override
	public void onBasicBlockBegin(BasicBlock basicBlock) {
		// Assignments and the concurrency flag are passed to the new block as they are; the
		// expressions are not rebuilt here.
		final BasicBlock newBlock =
				new BasicBlock(basicBlock.getAssignments(), basicBlock.isConcurrent());
		getOldNewMap().put(basicBlock, Collections.singletonList(newBlock));
	}

	@Override
	public void onSwitchBegin(Switch switchNode) {
		final List<CfgModelNode> subGraph = splitIntoSubGraph(switchNode);
		// A split result always has at least four nodes, so a single switch without cases can only
		// come from an original switch with no children; that case is rejected.
		if (CgaaEfsmTransformerUtils.containsSingleObject(subGraph) &&
		    (subGraph.get(0) instanceof Switch) && !subGraph.get(0).hasChildren()) {
			throw new IllegalStateException("Can't create correct sub-graph for " +
					switchNode.toString() + ".");
		}
		// For a split switch the list starts with source, sink, false merge and true merge,
		// followed by the generated switches, cases and merges.
		getOldNewMap().put(switchNode, subGraph);
	}

	/**
	 * Creates sub-graph for switch. Each switch in this sub-graph provides evaluation of boolean
	 * variable.
	 * @param switchNode is a switch to be split.
	 * @return a sub-graph for the input switch.
	 */
	private List<CfgModelNode> splitIntoSubGraph(Switch switchNode) {
		final Node expr = switchNode.getCondition();
		final Collection<CfgModelNode> sChildren = switchNode.getChildren();
		final List<CfgModelNode> subGraph;
		// In the split path every child must be a Case holding exactly one value; the true and
		// false cases are each replaced by a new Merge that becomes the join point for that
		// outcome.
		if (isSplittable(expr)) {
			subGraph =  new ArrayList<>();
			final Source cfgSource = new Source();
			final Sink cfgSink = new Sink();
			subGraph.add(cfgSource);
			subGraph.add(cfgSink);
			Merge trueMerge = null;
			Merge falseMerge = null;
			for (CfgModelNode child : sChildren) {
				final Collection<NodeValue> childValues = ((Case) child).getValues();
				if (CgaaEfsmTransformerUtils.containsSingleObject(childValues)) {
					final NodeValue cValue = childValues.iterator().next();
					// A single value that is neither true nor false leaves the case unmapped; if
					// two cases hold true, the later merge is the one wired below.
					if (cValue.getData().equals(Data.newBoolean(true))) {
						trueMerge = new Merge();
						getOldNewMap().put(child, Collections.singletonList(trueMerge));
					} else if (cValue.getData().equals(Data.newBoolean(false))) {
						falseMerge = new Merge();
						getOldNewMap().put(child, Collections.singletonList(falseMerge));
					}
				} else {
					throw new IllegalStateException("Able-to-be-split switch cannot be processed: " +
							"multiple values at child case: " + childValues.toString());
				}

			}
			// Both outcomes must exist, since every generated path ends in one of these two
			// merges.
			if ((trueMerge == null) || (falseMerge == null)) {
				throw new IllegalStateException("Able-to-be-split switch cannot be processed: " + expr);
			}
			subGraph.add(falseMerge);
			subGraph.add(trueMerge);
			// Expansion hangs off the new source; the sink is only put in the list and gets no
			// edges from this method.
			makeSubGraph((NodeOperation) expr,
					subGraph,
					cfgSource,
					trueMerge,
					falseMerge);
		} else {
			// When the switch has an event, the copy tests the event instead of the condition, and
			// the case values stay as they were.
			if (switchNode.getEvent() == null) {
				subGraph = new ArrayList<>();
				subGraph.add(new Switch(expr));
			} else {
				subGraph = new ArrayList<>();
				subGraph.add(new Switch(switchNode.getEvent()));
			}
			for (CfgModelNode child : sChildren) {
				final Case newCase = new Case(((Case) child).getValues());
				// The list holds exactly one switch here, so each old case becomes a new case with
				// the same values under that switch.
				if (CgaaEfsmTransformerUtils.containsSingleObject(subGraph)) {
					subGraph.get(0).addChild(newCase);
					getOldNewMap().put(child, Collections.singletonList(newCase));
				} else {
					throw new IllegalStateException("Non-one-element sub-graph.");
				}
			}
		}
		return subGraph;
	}

	/**
	 * Expands logic expression to an appropriate control flow sub-graph.
	 * @param expr is a logical expression used in a switch condition.
	 * @param list is a list the generated nodes are added to.
	 * @param root is a node the generated sub-graph is attached to.
	 * @param trueMerge is a merge to go to in a case of true condition.
	 * @param falseMerge is a merge to go to in a case of false condition.
	 */
	private void makeSubGraph(NodeOperation expr,
							  List<CfgModelNode> list,
							  CfgNode root,
							  Merge trueMerge,
							  Merge falseMerge) {
		// Dispatch is by operand count: NOT x goes to the unary builder, a AND b to the binary
		// one, and an operation with three or more operands is tested whole by one atomic switch.
		final int opCount = expr.getOperandCount();
		if (opCount == 1) {
			makeUnaryOpSubGraph(expr, list, root, trueMerge, falseMerge);
		} else if (opCount == 2) {
			makeBinOpSubGraph(expr, list, root, trueMerge, falseMerge);
		} else {
			makeAtomicSubGraph(expr, list, root, trueMerge, falseMerge);
		}
	}

	private void makeUnaryOpSubGraph(NodeOperation expr,
			List<CfgModelNode> list,
			CfgNode root,
			Merge trueMerge,
			Merge falseMerge) {
		final Enum<?> opId = expr.getOperationId();
		final Node operand = expr.getOperand(0);
		if (isSplittable(operand)) {
			if (opId == StandardOperation.NOT) {
				// Negation adds no nodes: the sub-graph of the operand is built with the true and
				// false merges swapped.
				makeSubGraph((NodeOperation) operand, list, root, falseMerge, trueMerge);
			}
		} else {
			// An atomic operand is tested directly, so its targets are swapped as well.
			makeAtomicSubGraph(operand, list, root, falseMerge, trueMerge);
		}
	}

	private void makeBinOpSubGraph(NodeOperation expr,
			List<CfgModelNode> list,
			CfgNode root,
			Merge trueMerge,
			Merge falseMerge) {
		final Enum<?> opId = expr.getOperationId();
		final Node first = expr.getOperand(0);
		final Node second = expr.getOperand(1);
		CfgNode trueSecondRoot;
		CfgNode falseSecondRoot;
		// A splittable first operand gets two fresh merges for its outcomes; an atomic one gets a
		// switch under root whose true and false cases mark them. Either way, the second operand
		// is then evaluated from these two outcome nodes.
		if (isSplittable(first)) {
			final Merge firstTrueMerge = new Merge();
			trueSecondRoot = firstTrueMerge;
			list.add(firstTrueMerge);
			final Merge firstFalseMerge = new Merge();
			falseSecondRoot = firstFalseMerge;
			list.add(firstFalseMerge);
			makeSubGraph((NodeOperation) first, list, root, firstTrueMerge, firstFalseMerge);
		} else {
			final Switch newSwitch = new Switch(first);
			list.add(newSwitch);
			root.addChild(newSwitch);
			final Case tCase = new Case(NodeValue.newBoolean(true));
			trueSecondRoot = tCase;
			newSwitch.addChild(tCase);
			list.add(tCase);
			final Case fCase = new Case(NodeValue.newBoolean(false));
			falseSecondRoot = fCase;
			newSwitch.addChild(fCase);
			list.add(fCase);
		}
		CfgNode ttNode;
		CfgNode tfNode;
		CfgNode ftNode;
		CfgNode ffNode;
		// The second operand is built twice, once under each outcome of the first, giving four end
		// nodes named by the pair of outcomes: tt is first true and second true, tf first true and
		// second false, and so on. For a AND b with atomic operands this adds one switch on a, two
		// cases, two switches on b and four cases, nine nodes in all.
		if (isSplittable(second)) {
			final Merge ttMerge = new Merge();
			ttNode = ttMerge;
			list.add(ttMerge);
			final Merge tfMerge = new Merge();
			tfNode = tfMerge;
			list.add(tfMerge);
			final Merge ftMerge = new Merge();
			ftNode = ftMerge;
			list.add(ftMerge);
			final Merge ffMerge = new Merge();
			ffNode = ffMerge;
			list.add(ffMerge);
			makeSubGraph((NodeOperation) second, list, trueSecondRoot, ttMerge, tfMerge);
			makeSubGraph((NodeOperation) second, list, falseSecondRoot, ftMerge, ffMerge);
		} else {
			final Switch trueSecondSwitch = new Switch(second);
			list.add(trueSecondSwitch);
			trueSecondSwitch.addParent(trueSecondRoot);
			final Switch falseSecondSwitch = new Switch(second);
			list.add(falseSecondSwitch);
			falseSecondSwitch.addParent(falseSecondRoot);
			final Case ttCase = new Case(NodeValue.newBoolean(true));
			ttNode = ttCase;
			list.add(ttCase);
			trueSecondSwitch.addChild(ttCase);
			final Case tfCase = new Case(NodeValue.newBoolean(false));
			tfNode = tfCase;
			list.add(tfCase);
			trueSecondSwitch.addChild(tfCase);
			final Case ftCase = new Case(NodeValue.newBoolean(true));
			ftNode = ftCase;
			list.add(ftCase);
			falseSecondSwitch.addChild(ftCase);
			final Case ffCase = new Case(NodeValue.newBoolean(false));
			ffNode = ffCase;
			list.add(ffCase);
			falseSecondSwitch.addChild(ffCase);
		}
		// The four end nodes are wired to the outer merges by the truth table of the operator: AND
		// sends only tt to trueMerge, OR sends only ff to falseMerge, XOR sends tf and ft to
		// trueMerge, and IMPL sends only tf to falseMerge.
		if (opId == StandardOperation.AND) {
			ttNode.addChild(trueMerge);
			tfNode.addChild(falseMerge);
			ftNode.addChild(falseMerge);
			ffNode.addChild(falseMerge);
		} else if (opId == StandardOperation.OR) {
			ttNode.addChild(trueMerge);
			tfNode.addChild(trueMerge);
			ftNode.addChild(trueMerge);
			ffNode.addChild(falseMerge);
		} else if (opId == StandardOperation.XOR) {
			ttNode.addChild(falseMerge);
			tfNode.addChild(trueMerge);
			ftNode.addChild(trueMerge);
			ffNode.addChild(falseMerge);
		} else if (opId == StandardOperation.IMPL) {
			ttNode.addChild(trueMerge);
			tfNode.addChild(falseMerge);
			ftNode.addChild(trueMerge);
			ffNode.addChild(trueMerge);
		} else {
			throw new IllegalArgumentException("Unexpected operation: " + opId + ".");
		}
	}

	private void makeAtomicSubGraph(Node expr,
			List<CfgModelNode> list,
			CfgNode root,
			Merge trueMerge,
			Merge falseMerge) {
		// One switch tests the whole expression under root; its true case leads to trueMerge and
		// its false case to falseMerge, adding three nodes to the list.
		final Switch newSwitch = new Switch(expr);
		root.addChild(newSwitch);
		list.add(newSwitch);
		final Case trueCase =
				new Case(NodeValue.newBoolean(true));
		newSwitch.addChild(trueCase);
		trueCase.addChild(trueMerge);
		list.add(trueCase);
		final Case falseCase =
				new Case(NodeValue.newBoolean(false));
		newSwitch.addChild(falseCase);
		falseCase.addChild(falseMerge);
		list.add(falseCase);
	}

	/**
	 * Both tests must pass: the walk must abort somewhere in the tree, and the top operation must
	 * be a connective. For example, (s == 1) AND en, with s a state variable, qualifies through
	 * the equality, while en AND go with no state variables does not.
	 */
	private boolean isSplittable(Node expr) {
		if (expr instanceof NodeOperation) {
			final Set<NodeVariable> stateVars = getStateMap().get(current);
			// Aborts on an operation whose only variable is a state variable of the current module.
			final ExprTreeVisitor visitor = new ExprTreeVisitorDefault() {
				@Override
				public void onOperationBegin(final NodeOperation op) {
					final Collection<NodeVariable> variables = ExprUtils.getVariables(op);
					final Set<NodeVariable> varSet = new LinkedHashSet<>(variables);
					if (CgaaEfsmTransformerUtils.containsSingleObject(variables)
							&& CollectionUtils.areIntersectedSets(varSet, stateVars)) {
						setStatus(ExprTreeVisitor.Status.ABORT);
					}
				}
			};
			final ExprTreeWalker walker = new ExprTreeWalker(visitor);
			walker.visit(expr);
			// Here ABORT is the positive signal that a single-state-variable operation was found,
			// not an error.
			return (visitor.getStatus().equals(ExprTreeVisitor.Status.ABORT))
					&& isSplittable(((NodeOperation) expr).getOperationId());
		} else {
			return false;
		}
	}

	/**
	 * These five connectives are the operations the builders above know how to expand.
	 */
	private boolean isSplittable(Enum<?> opId) {
		return (opId == StandardOperation.NOT
				|| opId == StandardOperation.AND
				|| opId == StandardOperation.OR
				|| opId == StandardOperation.XOR
				|| opId == StandardOperation.IMPL);
	}

	@Override
	public void onMergeBegin(Merge merge) {
		// Merges and sinks met during the visit become fresh nodes; put replaces any entry already
		// stored for the same old node.
		final Merge newMerge = new Merge();
		getOldNewMap().put(merge, Collections.singletonList(newMerge));
	}

	@Override
	public void onSink(Sink sink) {
		final Sink newSink = new Sink();
		getOldNewMap().put(sink, Collections.singletonList(newSink));
	}
}
