/*
 * Checks IgCfgBuilder's conversion of zamia instantiation-graph modules into CFG Module objects.
 * build wraps the given sequential statements into process p, sensitive to signal a, inside a
 * one-module IGManager and converts it. reach walks the resulting graph breadth-first from the
 * process's first child, checking that links agree in both directions and that exactly one Sink is
 * reachable. find then picks out nodes of one class. The tests cover the counter example, assert
 * statements in three positions, loops in both directions, waits, and a component instantiation
 * mapped to its actual signals.
 */
package ru.galrivex.retrascope.parser.vhdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.zamia.instgraph.IGInstantiation;
import org.zamia.instgraph.IGManager;
import org.zamia.instgraph.IGMapping;
import org.zamia.instgraph.IGModule;
import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGObject.IGObjectCat;
import org.zamia.instgraph.IGObject.OIDir;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationBinary;
import org.zamia.instgraph.IGOperationObject;
import org.zamia.instgraph.IGProcess;
import org.zamia.instgraph.IGRange;
import org.zamia.instgraph.IGSequenceOfStatements;
import org.zamia.instgraph.IGSequentialAssert;
import org.zamia.instgraph.IGSequentialAssignment;
import org.zamia.instgraph.IGSequentialIf;
import org.zamia.instgraph.IGSequentialLoop;
import org.zamia.instgraph.IGSequentialStatement;
import org.zamia.instgraph.IGSequentialWait;
import org.zamia.instgraph.IGStaticValue;
import org.zamia.instgraph.IGStructure;
import org.zamia.instgraph.IGTypeStatic;
import org.zamia.vhdl.ast.DMUID;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.example.CounterExample;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.model.basis.MetaInfoType;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.model.basis.VariableDeclaration;
import ru.galrivex.retrascope.model.cfg.BasicBlock;
import ru.galrivex.retrascope.model.cfg.CfgModelNode;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.model.cfg.Process;
import ru.galrivex.retrascope.model.cfg.Sink;
import ru.galrivex.retrascope.model.cfg.Switch;
import ru.galrivex.retrascope.model.cfg.Wait;

public class IgCfgBuilderTest {
  private static final IGTypeStatic BIT = IGTypeStatic.newEnum("bit", "'0'", "'1'");
  /**
   * An integer type built with null for both bounds, used for the loop variable.
   */
  private static final IGTypeStatic INTEGER = IGTypeStatic.newInteger("integer", null, null);
  private static final IGTypeStatic BOOLEAN = IGTypeStatic.newEnum("boolean", "FALSE", "TRUE");
  /**
   * Severity enum needed for the severity value of an assert statement.
   */
  private static final IGTypeStatic SEVERITY = IGTypeStatic.newEnum("severity_level", "NOTE", "WARNING", "ERROR", "FAILURE");

  /**
   * Input a and output y are shared by isSet, copy and build, so every generated process reads a
   * and writes y.
   */
  private final IGObject a = new IGObject(OIDir.IN, null, IGObjectCat.SIGNAL, BIT, "a");
  private final IGObject y = new IGObject(OIDir.OUT, null, IGObjectCat.SIGNAL, BIT, "y");

  /** Every node reached from the process's Source, after checking that each edge is linked both ways. */
  private static List<CfgModelNode> reach(final Process process) {
    final List<CfgModelNode> reached = new ArrayList<>();
    // An identity-based set, so two distinct nodes that compare equal are still both visited.
    final Set<CfgModelNode> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    // Starts from the process's first child.
    final Deque<CfgModelNode> queue = new ArrayDeque<>(List.of(process.getChildren().iterator().next()));
    int sinks = 0;
    while (!queue.isEmpty()) {
      final CfgModelNode node = queue.poll();
      // add returns false for a node already seen, which keeps loops in the graph from being
      // walked forever.
      if (seen.add(node)) {
        reached.add(node);
        sinks += node instanceof Sink ? 1 : 0;
        for (final CfgModelNode child : node.getChildren()) {
          assertTrue(child.getParents().contains(node));
          queue.add(child);
        }
        for (final CfgModelNode parent : node.getParents()) {
          assertTrue(parent.getChildren().contains(node));
        }
      }
    }
    // Exactly one reachable Sink; a second exit path or a lost Sink fails here.
    assertEquals(1, sinks);
    return reached;
  }

  /**
   * Keeps the input order and casts each matching node to the requested class.
   */
  private static <T> List<T> find(final List<CfgModelNode> nodes, final Class<T> type) {
    final List<T> found = new ArrayList<>();
    for (final CfgModelNode node : nodes) {
      if (type.isInstance(node)) {
        found.add(type.cast(node));
      }
    }
    return found;
  }

  /**
   * Builds the comparison a = '1' (object EQUAL bit literal) used as an if, assert or wait
   * condition.
   */
  private IGOperation isSet(final IGObject object) {
    return new IGOperationBinary(new IGOperationObject(object), new IGStaticValue(BIT, "'1'"),
        IGOperationBinary.BinOp.EQUAL);
  }

  /**
   * Builds the assignment y <= a.
   */
  private IGSequentialAssignment copy() {
    return new IGSequentialAssignment(new IGOperationObject(y), new IGOperationObject(a));
  }

  private Module build(final IGSequentialStatement... statements) {
    final IGStructure structure = new IGStructure("rtl");
    structure.add(new IGProcess("p", List.of(new IGOperationObject(a)), new IGSequenceOfStatements(statements)));
    final IGModule module = new IGModule(new DMUID("work", "unit", "unit"), structure);
    module.getContainer().add(a);
    module.getContainer().add(y);
    final IGManager manager = new IGManager();
    manager.add("WORK.UNIT", module);
    // The manager key doubles as the signature of the top module passed to the builder.
    return IgCfgBuilder.build(manager, null, "WORK.UNIT");
  }

  @Test
  public void counterBecomesOneConnectedProcessWithEventAndConditionSwitches() {
    final Module top = IgCfgBuilder.build(CounterExample.elaborate(), null, CounterExample.SIGNATURE);
    assertEquals("work.counter(rtl)", top.getName());
    final Map<NodeVariable, VariableDeclaration> declarations = top.getVariableDeclarations();
    // Declarations keep source order: the five ports first, then the internal signals state and
    // cnt.
    assertEquals("[clk, rst, en, limit, done, state, cnt]", declarations.keySet().toString());
    final NodeVariable limit = new NodeVariable("limit", DataType.INTEGER);
    // The range "0 to 7" on limit becomes the invariant limit >= 0 AND limit <= 7.
    assertEquals(new NodeOperation(StandardOperation.AND,
        new NodeOperation(StandardOperation.GREATEREQ, limit, NodeValue.newInteger(0)),
        new NodeOperation(StandardOperation.LESSEQ, limit, NodeValue.newInteger(7))), declarations.get(limit).getInvariant());
    final NodeVariable state = new NodeVariable("state", DataType.BIT_VECTOR(2));
    // state is expected as a 2-bit vector with initial value 0.
    assertEquals(NodeValue.newBitVector(BitVector.valueOf(java.math.BigInteger.ZERO, 2)), declarations.get(state).getInitValue());
    final VariableData limitData = (VariableData) declarations.keySet().stream()
        .filter(limit::equals).findFirst().get().getUserData();
    // The original HDL type text is kept in the variable's user data, looked up by the enum
    // constant's name.
    assertEquals("integer range 0 to 7", limitData.getMetaInfo(MetaInfoType.HDL_TYPE_STR.name()));

    assertEquals(1, top.getProcesses().size());
    final List<Switch> switches = find(reach(top.getProcesses().get(0)), Switch.class);
    // The counter's process is expected to produce exactly six Switch nodes.
    assertEquals(6, switches.size());
    // Among them, the one carrying an event is the rising-edge test on clk. It has a single child.
    final Switch event = switches.stream().filter(s -> s.getEvent() != null).findFirst().get();
    assertEquals("clk", event.getEvent().getRangedVariable().getVariableName());
    assertEquals(EventType.POSITIVE_EDGE, event.getEvent().getType());
    assertEquals(1, event.getChildren().size());
    final Node stateIs00 = new NodeOperation(StandardOperation.EQ, state,
        NodeValue.newBitVector(BitVector.valueOf(java.math.BigInteger.ZERO, 2)));
    // At least one switch tests state = 00 and en = '1' together in one condition.
    assertTrue(switches.stream().anyMatch(s -> new NodeOperation(StandardOperation.AND, stateIs00,
        new NodeOperation(StandardOperation.EQ, new NodeVariable("en", DataType.BIT_VECTOR(1)),
            NodeValue.newBitVector(BitVector.TRUE))).equals(s.getCondition())));
  }

  @Test
  public void assertKeepsOneGraphWhereverItStands() {
    final IGSequentialAssert check = new IGSequentialAssert(isSet(a), new IGStaticValue(SEVERITY, "FAILURE"));
    // The same assert is placed before the assignment, after it, and inside an if branch. Each
    // placement must still give one connected graph with one Sink.
    for (final Module module : List.of(build(check, copy()), build(copy(), check),
        build(copy(), new IGSequentialIf(isSet(a), new IGSequenceOfStatements(check, copy()), null)))) {
      final Process process = module.getProcesses().get(0);
      final List<CfgModelNode> nodes = reach(process);
      // The builder declares a flag variable for the assert, and it is the process's first
      // declaration.
      final NodeVariable flag = process.getVariableDeclarations().keySet().iterator().next();
      assertEquals("NEW_VAR_ERROR_(a EQUAL '1')", flag.getName());
      // Some block assigns the flag the bit value TRUE.
      assertTrue(find(nodes, BasicBlock.class).stream().anyMatch(b -> b.getAssignments().get(0).getTarget()
          .getVariable().equals(flag) && b.getAssignments().get(0).getValue().equals(NodeValue.newBitVector(BitVector.TRUE))));
      // The exact condition built from the flag is pinned here.
      assertTrue(find(nodes, Switch.class).stream().anyMatch(s -> s.getCondition().equals(new NodeOperation(
          StandardOperation.OR, new NodeOperation(StandardOperation.EQ, flag, NodeValue.newBitVector(BitVector.FALSE)),
          NodeValue.newBoolean(true)))));
    }
  }

  @Test
  public void loopsCountInTheirDirectionAndWaitsBecomeWaitNodes() {
    // Runs the loop test once for an ascending range 0 to 3 and once for a descending range 3 to
    // 0.
    for (final boolean ascending : List.of(true, false)) {
      final IGObject i = new IGObject(OIDir.NONE, null, IGObjectCat.VARIABLE, INTEGER, "i");
      final IGRange range = new IGRange(new IGStaticValue(INTEGER, ascending ? 0 : 3),
          new IGStaticValue(INTEGER, ascending ? 3 : 0), new IGStaticValue(BOOLEAN, ascending ? "TRUE" : "FALSE"));
      final Process process = build(new IGSequentialLoop(range, i, new IGSequenceOfStatements(copy()))).getProcesses().get(0);
      final List<CfgModelNode> nodes = reach(process);
      // Every node reached from the start must also be registered in the process's own node list.
      assertTrue(process.getNodes().containsAll(nodes));
      final NodeVariable counter = new NodeVariable("i", DataType.INTEGER);
      // The counter step is i + 1 when ascending and i - 1 when descending.
      assertTrue(find(nodes, BasicBlock.class).stream().anyMatch(b -> b.getAssignments().get(0).getValue().equals(
          new NodeOperation(ascending ? StandardOperation.ADD : StandardOperation.SUB, counter, NodeValue.newInteger(1)))));
      // A single loop adds exactly one Switch to the graph.
      assertEquals(1, find(nodes, Switch.class).size());
    }
    // A wait on a with condition a = '1' becomes exactly one Wait node.
    final List<CfgModelNode> nodes = reach(build(copy(), new IGSequentialWait(List.of(new IGOperationObject(a)), isSet(a)))
        .getProcesses().get(0));
    assertEquals(1, find(nodes, Wait.class).size());
  }

  @Test
  public void instantiationBecomesChildModuleBoundToItsActuals() {
    // Port x of the child module inv, whose only process copies x into y.
    final IGObject x = new IGObject(OIDir.IN, null, IGObjectCat.SIGNAL, BIT, "x");
    final IGStructure childStructure = new IGStructure("rtl");
    childStructure.add(new IGProcess("p", List.of(), new IGSequenceOfStatements(
        new IGSequentialAssignment(new IGOperationObject(y), new IGOperationObject(x)))));
    final IGModule child = new IGModule(new DMUID("work", "inv", "rtl"), childStructure);
    child.getContainer().add(x);
    final IGStructure topStructure = new IGStructure("rtl");
    // The instantiation refers to the child by the same key under which it is added to the
    // manager.
    topStructure.add(new IGInstantiation("u1", "WORK.INV(RTL)",
        List.of(new IGMapping(new IGOperationObject(x), new IGOperationObject(a)))));
    final IGManager manager = new IGManager();
    manager.add("WORK.INV(RTL)", child);
    manager.add("WORK.TOP", new IGModule(new DMUID("work", "top", "top"), topStructure));

    final Module top = IgCfgBuilder.build(manager, null, "WORK.TOP");
    // The instance becomes a child Module named in lower case after the key.
    assertEquals(1, top.getModules().size());
    final Module instance = top.getModules().get(0);
    assertEquals("work.inv(rtl)", instance.getName());
    // Formal x maps to actual a, and the assertion shows that a bit signal becomes a 1-bit vector
    // variable.
    assertEquals(Map.of("x", new NodeVariable("a", DataType.BIT_VECTOR(1))), instance.getVariablesMapping());
    assertNotNull(instance.getVariableDeclarations().get(new NodeVariable("x", DataType.BIT_VECTOR(1))));
    // The instance is also the first child node of top, not only an entry in getModules().
    assertSame(instance, top.getChildren().iterator().next());
    // Checks that the instance's process graph is linked both ways and has one Sink.
    reach(instance.getProcesses().get(0));
  }
}
