/*
 * Checks that the GraphML printer writes the same graph whether it is reached through the engine
 * entry point start() or through the static print(). twoStateModel builds a small two-state
 * machine, and assertGraph parses the written XML with DOM and pins node and edge counts, the
 * first state's label and the first two edge targets. A second test puts many ring-shaped machines
 * into one file and checks that every node ID in the document is distinct. Each call to
 * twoStateModel builds a fresh model, so the two printing paths never share model objects.
 */
package ru.galrivex.retrascope.engine.efsm.printer.graphml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.FileNames;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

public class EfsmGraphMlPrinterTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Builds one machine with states s=0 and s=1 and two transitions between them. Both transitions
   * reuse the same GuardedAction: its guard is go == true, its action is empty and it has no
   * events. Initial state is s=0.
   */
  private static EfsmModel twoStateModel() {
    final Efsm efsm = new Efsm("toggle");
    final EfsmState off = new EfsmState("s=0");
    final EfsmState on = new EfsmState("s=1");
    final NodeVariable go = new NodeVariable("go", DataType.BOOLEAN);
    final GuardedAction step = new GuardedAction(new Guard(List.of(
        new NodeOperation(StandardOperation.EQ, go, NodeValue.newBoolean(true)))), new Action(List.of()), List.of());
    efsm.setInitialState(off);
    efsm.addTransition(new EfsmTransition(off, on, step));
    efsm.addTransition(new EfsmTransition(on, off, step));
    final EfsmModel model = new EfsmModel();
    model.addEfsm(efsm);
    return model;
  }

  /**
   * Six nodes match two states plus one guard node and one action node for each of the two
   * transitions. Six edges means three per transition.
   */
  private static void assertGraph(final File file) throws Exception {
    final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    final NodeList nodes = document.getElementsByTagName("node");
    assertEquals(6, nodes.getLength());
    // The first node in document order must be a state whose first data child holds its name, so
    // states are written before guard and action nodes.
    assertEquals("s=0", ((Element) nodes.item(0)).getElementsByTagName("data").item(0).getTextContent());
    final NodeList edges = document.getElementsByTagName("edge");
    assertEquals(6, edges.getLength());
    // The exact ID strings are pinned here: the first edge enters a guard node and the second
    // enters an action node, so changing the ID scheme or the edge order breaks this test.
    assertEquals("Guard0_1", ((Element) edges.item(0)).getAttribute("target"));
    assertEquals("Action0_1", ((Element) edges.item(1)).getAttribute("target"));
  }

  @Test
  public void engineAndStaticPrintWriteOneNodePerStateGuardAndAction() throws Exception {
    // The test never creates the "out" subdirectory, so the printer has to create the parent
    // directory before the file can be parsed.
    final File file = new File(folder.getRoot(), "out/model.graphml");
    final Map<EntityType, Entity> inputs = new HashMap<>();
    inputs.put(EfsmModel.TYPE, twoStateModel());
    // Only the --efsm-graphml value matters to this printer. The --engines value is not checked
    // here.
    inputs.put(Arguments.TYPE, new Arguments(new String[] {"--engines", "x", "--efsm-graphml", file.getPath()}));
    // start must report exactly the one path it wrote, wrapped in FileNames.
    final FileNames names = (FileNames) new EfsmGraphMlPrinter().start(inputs);
    assertEquals(List.of(file.getPath()), names.getList());
    assertGraph(file);

    final File printed = new File(folder.getRoot(), "printed.graphml");
    // The static path takes the file name and model directly, with no Arguments entity.
    EfsmGraphMlPrinter.print(printed.getPath(), twoStateModel());
    assertGraph(printed);
  }

  /** Index 0x11 in the first EFSM and index 1 in the eleventh must not share an ID. */
  @Test
  public void manyEfsmsInOneFileGetDistinctNodeIds() throws Exception {
    // Builds 11 machines, each a ring of 18 states. The modulo links the last state back to state
    // 0.
    final EfsmModel model = new EfsmModel();
    for (int m = 0; m < 11; m++) {
      final Efsm efsm = new Efsm("ring" + m);
      final EfsmState[] states = new EfsmState[18];
      for (int i = 0; i < states.length; i++) {
        states[i] = new EfsmState("s=" + i);
      }
      efsm.setInitialState(states[0]);
      for (int i = 0; i < states.length; i++) {
        // Even an empty guard and an empty action still count as one guard node and one action
        // node each.
        efsm.addTransition(new EfsmTransition(states[i], states[(i + 1) % states.length],
            new GuardedAction(new Guard(List.of()), new Action(List.of()), List.of())));
      }
      model.addEfsm(efsm);
    }
    final File file = new File(folder.getRoot(), "rings.graphml");
    EfsmGraphMlPrinter.print(file.getPath(), model);
    final NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("node");
    final Set<String> ids = new HashSet<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      ids.add(((Element) nodes.item(i)).getAttribute("id"));
    }
    // Each ring adds 18 state nodes plus 18 guard and 18 action nodes, so 18 * 3 = 54 per ring and
    // 594 in all. Any ID collision shrinks the set below 594.
    assertEquals(11 * 18 * 3, ids.size());
  }
}
