/*
 * Builds by hand the elaborated instance graph of the counter shown below and registers it in an
 * IGManager under SIGNATURE. main passes that manager to IgCfgBuilder to get the top CFG Module,
 * and Launcher runs the engines named on the command line over it. It then prints a one-line
 * summary of every entity an engine produced. The small private helpers (port, ref, bit, state,
 * equal, and, assign, body) only wrap IG constructors so that the statement tree in elaborate
 * reads like the VHDL.
 */
package ru.galrivex.retrascope.example;

import java.util.List;
import java.util.Map;

import org.zamia.instgraph.IGManager;
import org.zamia.instgraph.IGModule;
import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGObject.IGObjectCat;
import org.zamia.instgraph.IGObject.OIDir;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationAttribute;
import org.zamia.instgraph.IGOperationBinary;
import org.zamia.instgraph.IGOperationBinary.BinOp;
import org.zamia.instgraph.IGOperationObject;
import org.zamia.instgraph.IGProcess;
import org.zamia.instgraph.IGSequenceOfStatements;
import org.zamia.instgraph.IGSequentialAssignment;
import org.zamia.instgraph.IGSequentialIf;
import org.zamia.instgraph.IGSequentialStatement;
import org.zamia.instgraph.IGStaticValue;
import org.zamia.instgraph.IGStructure;
import org.zamia.instgraph.IGTypeStatic;
import org.zamia.instgraph.interpreter.IGInterpreterRuntimeEnv;
import org.zamia.vhdl.ast.DMUID;

import ru.galrivex.retrascope.Launcher;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.parser.vhdl.IgCfgBuilder;
import ru.galrivex.retrascope.result.cfginterface.CfgInterface;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Test;

/**
 * Does the VHDL front end's part for a small counter: builds by hand the elaborated design of
 *
 * <pre>
 * entity counter is
 *   port (clk : in std_logic; rst : in std_logic; en : in std_logic;
 *         limit : in integer range 0 to 7; done : out std_logic);
 * end entity;
 * architecture rtl of counter is
 *   signal state : std_logic_vector(1 downto 0) := "00";
 *   signal cnt : integer := 0;
 * begin
 *   process (clk, rst) begin
 *     if rst = '1' then state &lt;= "00"; cnt &lt;= 0; done &lt;= '0';
 *     elsif clk'event and clk = '1' then
 *       if state = "00" and en = '1' then state &lt;= "01"; cnt &lt;= 0;
 *       elsif state = "01" then
 *         cnt &lt;= cnt + 1;
 *         if cnt = limit then state &lt;= "10"; end if;
 *       elsif state = "10" then done &lt;= '1'; state &lt;= "00";
 *       end if;
 *     end if;
 *   end process;
 * end architecture;
 * </pre>
 *
 * then runs the engines that the command line names on it and prints what they produced.
 */
public final class CounterExample {
  /**
   * The key under which elaborate registers the module, and the key main asks IgCfgBuilder.build
   * for; the two must stay equal or the builder is asked for a design the manager doesn't hold.
   */
  public static final String SIGNATURE = "WORK.COUNTER(RTL)";

  /**
   * Nine literals, each with its quotes; every literal passed to bit, such as "'1'", must be
   * spelled exactly as one of these.
   */
  private static final IGTypeStatic STD_LOGIC =
      IGTypeStatic.newEnum("std_logic", "'U'", "'X'", "'0'", "'1'", "'Z'", "'W'", "'L'", "'H'", "'-'");
  /**
   * A two-element array of std_logic; state() always builds values with exactly two elements to
   * match.
   */
  private static final IGTypeStatic STATE_TYPE =
      IGTypeStatic.newArray("std_logic_vector(1 downto 0)", STD_LOGIC, 2);
  /**
   * Used for cnt with no bounds given, unlike the port limit, which gets its own type with bounds
   * 0 and 7.
   */
  private static final IGTypeStatic INTEGER = IGTypeStatic.newInteger("integer", null, null);

  private CounterExample() {}

  /**
   * The elaborated counter, registered under SIGNATURE.
   */
  public static IGManager elaborate() {
    final IGObject clk = port("clk", OIDir.IN, STD_LOGIC);
    final IGObject rst = port("rst", OIDir.IN, STD_LOGIC);
    final IGObject en = port("en", OIDir.IN, STD_LOGIC);
    final IGObject limit = port("limit", OIDir.IN, IGTypeStatic.newInteger("integer range 0 to 7", 0L, 7L));
    final IGObject done = port("done", OIDir.OUT, STD_LOGIC);
    // state and cnt are directionless signals with initial values "00" and 0; they go into the
    // architecture's container, not the module's port list.
    final IGObject state = new IGObject(OIDir.NONE, state("00"), IGObjectCat.SIGNAL, STATE_TYPE, "state");
    final IGObject cnt = new IGObject(OIDir.NONE, new IGStaticValue(INTEGER, 0), IGObjectCat.SIGNAL, INTEGER, "cnt");

    // The elsif branches of the VHDL are nested ifs in each else body, and a null else means no
    // else branch. Trace for state "01" with cnt equal to limit: the first test fails, the second
    // holds, so cnt gets cnt + 1 and the inner if sets state to "10".
    final IGSequentialIf clocked = new IGSequentialIf(
        and(equal(ref(state), state("00")), equal(ref(en), bit("'1'"))),
        body(assign(state, state("01")), assign(cnt, new IGStaticValue(INTEGER, 0))),
        body(new IGSequentialIf(equal(ref(state), state("01")),
            body(assign(cnt, new IGOperationBinary(ref(cnt), new IGStaticValue(INTEGER, 1), BinOp.ADD)),
                new IGSequentialIf(equal(ref(cnt), ref(limit)), body(assign(state, state("10"))), null)),
            body(new IGSequentialIf(equal(ref(state), state("10")),
                body(assign(done, bit("'1'")), assign(state, state("00"))), null)))));
    // The reset test comes first and the clock-edge test (clk'event and clk = '1') sits in its
    // else branch, so reset wins over the clock as in the asynchronous VHDL process.
    final IGSequentialIf reset = new IGSequentialIf(equal(ref(rst), bit("'1'")),
        body(assign(state, state("00")), assign(cnt, new IGStaticValue(INTEGER, 0)), assign(done, bit("'0'"))),
        body(new IGSequentialIf(
            and(new IGOperationAttribute(IGOperationAttribute.AttrOp.EVENT, ref(clk)), equal(ref(clk), bit("'1'"))),
            body(clocked), null)));

    final IGStructure architecture = new IGStructure("rtl");
    architecture.getContainer().add(state);
    architecture.getContainer().add(cnt);
    // The sensitivity list is clk and rst only; en and limit are read inside the clocked branch.
    architecture.add(new IGProcess("counter_process", List.of(ref(clk), ref(rst)), body(reset)));
    final IGModule module = new IGModule(new DMUID("work", "counter", "rtl"), architecture);
    // Ports are added in their VHDL declaration order.
    for (final IGObject port : List.of(clk, rst, en, limit, done)) {
      module.getContainer().add(port);
    }
    final IGManager manager = new IGManager();
    manager.add(SIGNATURE, module);
    return manager;
  }

  /**
   * Ports get no initial value (null), unlike the internal signals.
   */
  private static IGObject port(final String name, final OIDir direction, final IGTypeStatic type) {
    return new IGObject(direction, null, IGObjectCat.SIGNAL, type, name);
  }

  private static IGOperation ref(final IGObject object) {
    return new IGOperationObject(object);
  }

  private static IGStaticValue bit(final String literal) {
    return new IGStaticValue(STD_LOGIC, literal);
  }

  /**
   * Only the first two characters are read: "01" gives elements '0' then '1'. A one-character
   * string throws StringIndexOutOfBoundsException.
   */
  private static IGStaticValue state(final String bits) {
    return new IGStaticValue(STATE_TYPE, List.of(bit("'" + bits.charAt(0) + "'"), bit("'" + bits.charAt(1) + "'")));
  }

  private static IGOperation equal(final IGOperation a, final IGOperation b) {
    return new IGOperationBinary(a, b, BinOp.EQUAL);
  }

  private static IGOperation and(final IGOperation a, final IGOperation b) {
    return new IGOperationBinary(a, b, BinOp.AND);
  }

  private static IGSequentialAssignment assign(final IGObject target, final IGOperation value) {
    return new IGSequentialAssignment(ref(target), value);
  }

  private static IGSequenceOfStatements body(final IGSequentialStatement... statements) {
    return new IGSequenceOfStatements(statements);
  }

  public static void main(final String[] args) {
    // elaborate() runs first so the manager already holds SIGNATURE when the builder looks it up.
    final Module top = IgCfgBuilder.build(elaborate(), new IGInterpreterRuntimeEnv(), SIGNATURE);
    final Map<EntityType, Entity> outputs;
    try {
      outputs = Launcher.launch(top, args);
    } catch (final IllegalArgumentException e) {
      System.err.println("Error: " + e.getMessage());
      System.exit(2);
      return;
    }
    for (final Map.Entry<EntityType, Entity> output : outputs.entrySet()) {
      // Skips the three entries Launcher seeds before any engine runs; an engine whose output type
      // is one of these would be skipped too. Entries come out in insertion order because launch
      // fills a LinkedHashMap.
      if (!List.of(Arguments.TYPE, Module.TYPE, CfgInterface.TYPE).contains(output.getKey())) {
        System.out.println(output.getKey() + ": " + describe(output.getValue()));
      }
    }
  }

  /**
   * For an EfsmModel, one clause per EFSM with its state and transition counts. For a Test, the
   * vector count is the sum of sequence lengths: sequences of 3 and 5 vectors give "2 sequences, 8
   * vectors". Anything else falls back to String.valueOf.
   */
  private static String describe(final Entity entity) {
    if (entity instanceof EfsmModel) {
      final StringBuilder text = new StringBuilder();
      for (final Efsm efsm : ((EfsmModel) entity).getEfsms()) {
        text.append(String.format("EFSM %s with %d states and %d transitions; ",
            efsm.getName(), efsm.getStates().size(), efsm.getTransitions().size()));
      }
      return text.toString();
    }
    if (entity instanceof Test) {
      int vectors = 0;
      for (final Sequence sequence : ((Test) entity).getSequences()) {
        vectors += sequence.getLength();
      }
      return String.format("%d sequences, %d vectors", ((Test) entity).getSequences().size(), vectors);
    }
    return String.valueOf(entity);
  }
}
