/*
 * Feeds TestVhdlTestbenchPrinter a Test made of vector sequences and a CfgInterface holding one
 * module, then checks the three files written to the testbench directory. Those are the VHDL
 * testbench, a .tst pattern file with one line of input values per clock phase, and
 * tst_parser.vhd. The port helper records each port in an insertion-ordered map, so the port order
 * in the VHDL and the column order in the pattern file follow the order of the port calls. A
 * second test checks that a missing interface and an interface with several modules are rejected.
 */
package ru.galrivex.retrascope.engine.test.printer.testbench.vhdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.model.basis.MetaInfoType;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.model.basis.VariableDeclaration;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.result.cfginterface.CfgInterface;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.Vector;
import ru.galrivex.retrascope.result.testbench.VhdlTestbench;

public class TestVhdlTestbenchPrinterTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * LinkedHashMap keeps the order of the port calls. The expected port lines and .tst columns
   * depend on that order.
   */
  private final Map<NodeVariable, VariableDeclaration> ports = new java.util.LinkedHashMap<>();

  /**
   * Attaches VariableData with the port direction and, when it is given, the HDL type text as meta
   * info, then declares the port with initial value 0. clk is declared with null, and the
   * assertions still expect std_logic for it.
   */
  private NodeVariable port(final String name, final DataType type, final VariableType kind, final String hdlType) {
    final NodeVariable variable = new NodeVariable(name, type);
    final VariableData data = new VariableData(kind);
    if (hdlType != null) {
      data.addMetaInfo(MetaInfoType.HDL_TYPE_STR, hdlType);
    }
    variable.setUserData(data);
    ports.put(variable, new VariableDeclaration(NodeValue.newInteger(0), null));
    return variable;
  }

  /**
   * Takes alternating name and value arguments and puts them into a single transaction. An
   * odd-length argument list throws ArrayIndexOutOfBoundsException, and wrong types fail the
   * casts.
   */
  private static Vector vector(final Object... nameValues) {
    final Vector vector = new Vector();
    final Transaction transaction = new Transaction();
    for (int i = 0; i < nameValues.length; i += 2) {
      transaction.addVariable((String) nameValues[i], (NodeValue) nameValues[i + 1]);
    }
    vector.addTransaction(transaction);
    return vector;
  }

  @Test
  public void writesTestbenchPatternFileAndParser() throws Exception {
    final NodeVariable clk = port("clk", DataType.BIT_VECTOR(1), VariableType.INPUT, null);
    port("rst", DataType.BIT_VECTOR(1), VariableType.INPUT, "std_logic");
    port("en", DataType.BIT_VECTOR(1), VariableType.INPUT, "std_logic");
    port("limit", DataType.INTEGER, VariableType.INPUT, "integer range 0 to 7");
    port("done", DataType.BIT_VECTOR(1), VariableType.OUTPUT, "std_logic");
    // The expected file names (counter_testbench.vhd, counter.tst) show that the printer takes
    // "counter" from this module name.
    final Module top = new Module("work.counter(rtl)");
    top.declareVariables(ports);

    final NodeValue one = NodeValue.newBitVector(BitVector.TRUE);
    final Vector clocked = vector("en", one, "limit", NodeValue.newInteger(3));
    clocked.addEvents(List.of(new Event(new RangedVariable(clk), EventType.POSITIVE_EDGE)));
    final Sequence sequence = new Sequence();
    // Three vectors: rst = 1, then en = 1 and limit = 3 with a clk rising edge, then rst = 0.
    sequence.addVectors(List.of(vector("rst", one), clocked, vector("rst", NodeValue.newBitVector(BitVector.FALSE))));
    final ru.galrivex.retrascope.result.test.Test test = new ru.galrivex.retrascope.result.test.Test();
    test.addSequence(sequence);

    final File dir = new File(folder.getRoot(), "tb");
    final Map<EntityType, Entity> inputs = new HashMap<>();
    inputs.put(EntityType.get(ru.galrivex.retrascope.result.test.Test.ENTITY_TYPE_ID), test);
    inputs.put(CfgInterface.TYPE, new CfgInterface(top));
    inputs.put(Arguments.TYPE, new Arguments(new String[] {"--testbench-dir", dir.getPath()}));
    final VhdlTestbench testbench = new TestVhdlTestbenchPrinter().start(inputs);

    final Path dirPath = dir.toPath();
    assertEquals(dirPath.resolve("counter_testbench.vhd"), testbench.getTestbenchFile());
    assertEquals(List.of("0 1 0 0", "0 1 1 3", "1 1 1 3", "1 0 1 3"), Files.readAllLines(dirPath.resolve("counter.tst")));
    final String vhdl = Files.readString(testbench.getTestbenchFile());
    // A port without HDL type meta info is still declared as std_logic.
    assertTrue(vhdl.contains("      clk: in std_logic;\n      rst: in std_logic;"));
    assertTrue(vhdl.contains("      limit: in integer range 0 to 7;\n      done: out std_logic\n"));
    assertTrue(vhdl.contains("  signal limit: integer range 0 to 7;"));
    // An integer port is read from the pattern line through string_to_integer into a buffer signal
    // named after the port.
    assertTrue(vhdl.contains("      string_to_integer(test_line_string, limit_buffer);"));
    // These literal string widths are pinned in both generated VHDL files.
    assertTrue(vhdl.contains("string(1 to 7);"));
    assertTrue(Files.readString(dirPath.resolve("tst_parser.vhd")).contains("string(1 to 1);"));
  }

  @Test
  public void refusesMissingInterfaceAndSeveralModules() {
    final Map<EntityType, Entity> inputs = new HashMap<>();
    inputs.put(EntityType.get(ru.galrivex.retrascope.result.test.Test.ENTITY_TYPE_ID),
        new ru.galrivex.retrascope.result.test.Test());
    // Without a CfgInterface entry, start throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new TestVhdlTestbenchPrinter().start(inputs));
    final CfgInterface twoModules = new CfgInterface(new Module("a"));
    // Putting the same module under a second key "b" gives the mapping two entries, and start
    // rejects that with a message containing "multiple modules".
    twoModules.getMapping().put("b", twoModules.getMapping().get("a"));
    inputs.put(CfgInterface.TYPE, twoModules);
    assertTrue(assertThrows(IllegalArgumentException.class, () -> new TestVhdlTestbenchPrinter().start(inputs))
        .getMessage().contains("multiple modules"));
  }
}
