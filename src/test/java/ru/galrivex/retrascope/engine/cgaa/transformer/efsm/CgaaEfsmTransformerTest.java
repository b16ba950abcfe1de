/*
 * Tests the transformer that turns a CFG module into an EFSM, and its switch splitter. The counter
 * example is run through the launcher, and its EFSM is checked state by state. Small hand-built
 * modules then check several cases: switches over state variables split into switches that
 * reproduce the condition's truth table, switches without state variables are kept, and incomplete
 * switches, loops and waits are refused. A module with no reset branch still gets an unconditional
 * reset to its declared values. Helpers build a one-switch module and a straight chain of nodes,
 * run the splitter through a CfgWalker, and walk the split graph for given inputs.
 */
package ru.galrivex.retrascope.engine.cgaa.transformer.efsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.junit.Test;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.Launcher;
import ru.galrivex.retrascope.example.CounterExample;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.model.basis.VariableDeclaration;
import ru.galrivex.retrascope.model.cfg.BasicBlock;
import ru.galrivex.retrascope.model.cfg.Case;
import ru.galrivex.retrascope.model.cfg.CfgModelNode;
import ru.galrivex.retrascope.model.cfg.CfgNode;
import ru.galrivex.retrascope.model.cfg.CfgWalker;
import ru.galrivex.retrascope.model.cfg.Merge;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.model.cfg.Process;
import ru.galrivex.retrascope.model.cfg.Sink;
import ru.galrivex.retrascope.model.cfg.Source;
import ru.galrivex.retrascope.model.cfg.Switch;
import ru.galrivex.retrascope.model.cfg.Wait;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.parser.vhdl.IgCfgBuilder;

public class CgaaEfsmTransformerTest {
  /**
   * Boolean variables a and b, and the atoms a = true and b = true from which every truth-table
   * condition below is built.
   */
  private final NodeVariable a = new NodeVariable("a", DataType.BOOLEAN);
  private final NodeVariable b = new NodeVariable("b", DataType.BOOLEAN);
  private final Node aSet = new NodeOperation(StandardOperation.EQ, a, NodeValue.newBoolean(true));
  private final Node bSet = new NodeOperation(StandardOperation.EQ, b, NodeValue.newBoolean(true));

  @Test
  public void counterBecomesThreeStatesWithResetAndClockedTransitions() {
    // Builds the counter's CFG module from its elaborated design and signature.
    final Module top = IgCfgBuilder.build(CounterExample.elaborate(), null, CounterExample.SIGNATURE);
    // Only the transformer runs; its EfsmModel is fetched by type from the map the launcher
    // returns.
    final EfsmModel model = (EfsmModel) Launcher.launch(top, new String[] {"--engines", "cgaa-efsm-transformer"})
        .get(EfsmModel.TYPE);
    assertEquals(1, model.getEfsms().size());
    final Efsm efsm = model.getEfsms().get(0);
    // There are exactly three states, each named variable=value, so no state=11 appears.
    assertEquals(Set.of(new EfsmState("state=00"), new EfsmState("state=01"), new EfsmState("state=10")), efsm.getStates());
    assertEquals(new EfsmState("state=00"), efsm.getInitialState());
    assertEquals(List.of("rst", "en", "limit"), List.copyOf(efsm.getInputDataTypes().keySet()));
    // limit is bounded to 0..7 by an invariant over that input.
    assertEquals("(AND (GREATEREQ limit 0) (LESSEQ limit 7))", efsm.getInvariantCondition("limit").toString());
    assertEquals(1, efsm.getResetGuardedActions().size());
    final GuardedAction reset = efsm.getResetGuardedActions().get(0);
    // The single reset action is guarded by rst = 1 and waits for no clock event.
    assertEquals("(EQ rst 1)", reset.getGuard().getId());
    assertTrue(reset.getClocks().isEmpty());
    assertEquals(8, efsm.getTransitions().size());
    // Every transition fires on one rising edge of clk, and no guard mentions the state variable.
    for (final EfsmTransition transition : efsm.getTransitions()) {
      final List<Event> clocks = transition.getGuardedAction().getClocks();
      assertEquals(1, clocks.size());
      assertEquals("clk", clocks.get(0).getRangedVariable().getVariableName());
      assertEquals(EventType.POSITIVE_EDGE, clocks.get(0).getType());
      assertFalse(transition.getGuardedAction().getGuard().getId().contains("state"));
    }
    // The first outgoing transition of state=00 leads to state=01 when rst is not 1 and en is 1.
    final EfsmTransition start = efsm.getOutgoingTransitions(new EfsmState("state=00")).get(0);
    assertEquals(new EfsmState("state=01"), start.getDestinationState());
    assertEquals("(AND (NOT (EQ rst 1)) (EQ en 1))", start.getGuardedAction().getGuard().getId());
  }

  /** A module whose process runs a switch on the condition, with a true and a false case. */
  private static Module switchModule(final Node condition, final Case... cases) {
    final Module module = new Module("m");
    final Process process = new Process();
    final Source source = new Source();
    final Switch branch = new Switch(condition);
    final Sink sink = new Sink();
    // Every case leads straight to the one sink; no merge is built.
    source.addChild(branch);
    for (final Case branchCase : cases) {
      branch.addChild(branchCase);
      branchCase.addChild(sink);
    }
    // Nodes are added as source, switch, sink, then the cases, so the tests below take node index
    // 1 as the switch.
    process.addNodes(List.of(source, branch, sink));
    process.addNodes(List.of(cases));
    process.addChild(source);
    module.addChild(process);
    return module;
  }

  private Map<CfgModelNode, List<CfgModelNode>> split(final Module module, final Set<NodeVariable> stateVariables) {
    final Map<CfgModelNode, List<CfgModelNode>> oldNewMap = new HashMap<>();
    // Runs the splitter over the module through a CfgWalker and returns its map from each old node
    // to the nodes standing in for it.
    final CgaaSwitchSplitter splitter = new CgaaSwitchSplitter();
    splitter.setOldNewMap(oldNewMap);
    // Both maps are keyed by this module; it has no clocks, and the given variables are its state
    // variables.
    splitter.setClockMap(Map.of(module, Set.of()));
    splitter.setStateMap(Map.of(module, stateVariables));
    new CfgWalker(splitter).start(module);
    return oldNewMap;
  }

  /** Follows the split sub-graph for the given values of a and b; true when it ends in the true case's merge. */
  private boolean outcome(final Map<CfgModelNode, List<CfgModelNode>> oldNewMap, final Switch old,
      final Case trueCase, final boolean aValue, final boolean bValue) {
    // Begins at the only child of the old switch's first replacement and steps down until it
    // reaches a node without children.
    CfgModelNode node = oldNewMap.get(old).get(0).getOnlyChild();
    while (node.hasChildren()) {
      if (node instanceof Switch) {
        // With a and b bound, the condition has no free variables, so SAT means true; e.g. AND
        // with a true and b false is UNSAT, and the false case is followed.
        final Node ground = Transformer.substituteAllBindings(new NodeBinding(((Switch) node).getCondition(), List.of(
            NodeBinding.bindVariable(a, NodeValue.newBoolean(aValue)), NodeBinding.bindVariable(b, NodeValue.newBoolean(bValue)))));
        final NodeValue value = NodeValue.newBoolean(
            ConstraintUtils.solve(ConstraintUtils.newConstraint(ground)).getStatus() == SolverResult.Status.SAT);
        // Picks the case whose value list is just that boolean; get() throws if the split switch
        // has no such case.
        node = node.getChildren().stream().filter(c -> ((Case) c).getValues().equals(List.of(value))).findFirst().get();
      } else {
        node = node.getOnlyChild();
      }
    }
    assertTrue(node instanceof Merge);
    // True only when the path ends at the merge that replaced the old true case.
    return node == oldNewMap.get(trueCase).get(0);
  }

  @Test
  public void splitterFollowsTruthTablesOfStateConditions() {
    // Each condition over a and b is paired with the truth function the split graph must
    // reproduce.
    final Map<Node, BiPredicate<Boolean, Boolean>> tables = Map.of(
        new NodeOperation(StandardOperation.NOT, aSet), (x, y) -> !x,
        new NodeOperation(StandardOperation.NOT, new NodeOperation(StandardOperation.AND, aSet, bSet)), (x, y) -> !(x && y),
        new NodeOperation(StandardOperation.AND, aSet, bSet), (x, y) -> x && y,
        new NodeOperation(StandardOperation.OR, aSet, bSet), (x, y) -> x || y,
        new NodeOperation(StandardOperation.XOR, aSet, bSet), (x, y) -> x ^ y,
        new NodeOperation(StandardOperation.IMPL, aSet, bSet), (x, y) -> !x || y);
    for (final Map.Entry<Node, BiPredicate<Boolean, Boolean>> table : tables.entrySet()) {
      final Case trueCase = new Case(NodeValue.newBoolean(true));
      final Module module = switchModule(table.getKey(), trueCase, new Case(NodeValue.newBoolean(false)));
      // By the order in which switchModule adds nodes, node index 1 is the switch.
      final Switch old = (Switch) module.getProcesses().get(0).getNodes().get(1);
      final Map<CfgModelNode, List<CfgModelNode>> oldNewMap = split(module, Set.of(a, b));
      for (final boolean x : List.of(true, false)) {
        for (final boolean y : List.of(true, false)) {
          // All four pairs are tried; e.g. IMPL with a true and b false must not reach the true
          // case's merge.
          assertEquals(table.getKey() + " " + x + " " + y, table.getValue().test(x, y), outcome(oldNewMap, old, trueCase, x, y));
        }
      }
    }
  }

  @Test
  public void splitterKeepsStateFreeSwitchesAndRefusesIncompleteOnes() {
    final Node condition = new NodeOperation(StandardOperation.AND, aSet, bSet);
    final Module free = switchModule(condition, new Case(NodeValue.newBoolean(true)), new Case(NodeValue.newBoolean(false)));
    // With no state variables, the old switch maps to one node: a switch with the same condition
    // and both cases.
    final List<CfgModelNode> kept = split(free, Set.of()).get(free.getProcesses().get(0).getNodes().get(1));
    assertEquals(1, kept.size());
    assertEquals(condition, ((Switch) kept.get(0)).getCondition());
    assertEquals(2, kept.get(0).getChildren().size());
    final Module incomplete = switchModule(condition, new Case(NodeValue.newBoolean(true)));
    // Only a true case is given; with a and b as state variables, splitting must throw
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> split(incomplete, Set.of(a, b)));
  }

  /** A module of one process: Source, the given nodes in order (linked where not yet), Sink; x starts at 3. */
  private static Module chain(final CfgNode... nodes) {
    final Module module = new Module("m");
    module.declareVariables(Map.of(new NodeVariable("x", DataType.INTEGER),
        new VariableDeclaration(NodeValue.newInteger(3), null)));
    final Process process = new Process();
    CfgNode last = new Source();
    process.addChild(last);
    // Only the source and, further down, the sink enter the node list; the other nodes are reached
    // through edges.
    process.addNode(last);
    for (final CfgNode node : nodes) {
      // Edges the caller already made are not added twice. E.g. chain(branch, set, block, merge)
      // adds only source to branch, since branch, set, block and merge are already linked.
      if (!last.getChildren().contains(node)) {
        last.addChild(node);
      }
      last = node;
    }
    final Sink sink = new Sink();
    last.addChild(sink);
    process.addNode(sink);
    module.addChild(process);
    return module;
  }

  @Test
  public void withoutResetPathTheDeclaredInitialStateIsEnteredUnconditionally() {
    final NodeVariable x = new NodeVariable("x", DataType.INTEGER);
    // If x = 3, the true case sets x to 4 through the block; the false case goes straight to the
    // merge.
    final Switch branch = new Switch(new NodeOperation(StandardOperation.EQ, x, NodeValue.newInteger(3)));
    final Case set = new Case(NodeValue.newBoolean(true));
    final Case keep = new Case(NodeValue.newBoolean(false));
    final Merge merge = new Merge();
    branch.addChild(set);
    branch.addChild(keep);
    final BasicBlock block = new BasicBlock(x, NodeValue.newInteger(4));
    set.addChild(block);
    block.addChild(merge);
    keep.addChild(merge);
    final Efsm efsm = new CgaaEfsmTransformer().start(Map.of(Module.TYPE, chain(branch, set, block, merge)))
        .getEfsms().get(0);
    // With no reset branch in the code, the initial state comes from x's declared value 3.
    assertEquals(new EfsmState("x=3"), efsm.getInitialState());
    final GuardedAction reset = efsm.getResetGuardedActions().get(0);
    // The reset guard has no predicates, so reset is unconditional, and its action assigns the
    // declared value.
    assertTrue(reset.getGuard().getPredicates().isEmpty());
    assertEquals("x := 3", reset.getAction().getId());
    assertEquals(2, efsm.getTransitions().size());
    // There are two transitions, the second leaving x=4, the value the true branch writes.
    assertEquals(new EfsmState("x=4"), efsm.getTransitions().get(1).getSourceState());
  }

  @Test
  public void loopsAndWaitsAreRefused() {
    final NodeVariable x = new NodeVariable("x", DataType.INTEGER);
    // entry merges the edge from the source with the back edge from the increment block, making x
    // < 9 a loop.
    final Merge entry = new Merge();
    final Switch test = new Switch(new NodeOperation(StandardOperation.LESS, x, NodeValue.newInteger(9)));
    final Case again = new Case(NodeValue.newBoolean(true));
    final Case done = new Case(NodeValue.newBoolean(false));
    entry.addChild(test);
    test.addChild(again);
    test.addChild(done);
    again.addChild(new BasicBlock(x, new NodeOperation(StandardOperation.ADD, x, NodeValue.newInteger(1))));
    // Links the block x := x + 1 back to entry, closing the cycle.
    again.getOnlyChild().addChild(entry);
    // chain adds only source to entry and done to sink; the loop body keeps its own edges.
    final Module loop = chain(entry, test, done);
    assertThrows(UnsupportedOperationException.class, () -> new CgaaEfsmTransformer().start(Map.of(Module.TYPE, loop)));
    // A process made of a single wait on an empty event list is refused the same way.
    final Module wait = chain(new Wait(new EventList()));
    assertThrows(UnsupportedOperationException.class, () -> new CgaaEfsmTransformer().start(Map.of(Module.TYPE, wait)));
  }
}
