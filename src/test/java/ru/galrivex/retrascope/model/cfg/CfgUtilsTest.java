/*
 * Checks CfgUtils on a small fragment Source -> Switch -> two Cases, one of them through a
 * BasicBlock, -> Sink. addAsSource and addAsSink replace the fragment's Source and Sink with the
 * given entry and exit nodes, relinking edges on both sides. isType must hold only when every node
 * passed to it has the given type.
 */
package ru.galrivex.retrascope.model.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;

public class CfgUtilsTest {
  private final NodeVariable x = new NodeVariable("x", DataType.INTEGER);

  @Test
  public void splicingAFragmentBetweenEntryAndExitLinksBothWays() {
    final Source source = new Source();
    final Sink sink = new Sink();
    final Switch branch = new Switch(x);
    final Case left = new Case(NodeValue.newBoolean(true));
    final Case right = new Case(NodeValue.newBoolean(false));
    final BasicBlock block = new BasicBlock(x, NodeValue.newInteger(1));
    source.addChild(branch);
    branch.addChild(left);
    branch.addChild(right);
    left.addChild(block);
    block.addChild(sink);
    right.addChild(sink);
    // A mutable ArrayList is needed because the splice adds the entry and exit nodes to the list.
    final List<CfgNode> fragment = new ArrayList<>(List.of(source, branch, left, right, block, sink));

    final Case entry = new Case(NodeValue.newBoolean(true));
    final Merge exit = new Merge();
    CfgUtils.addAsSource(fragment, entry);
    CfgUtils.addAsSink(fragment, exit);

    assertNull(CfgUtils.getSource(fragment));
    assertNull(CfgUtils.getSink(fragment));
    assertTrue(fragment.contains(entry) && fragment.contains(exit));
    assertSame(branch, entry.getOnlyChild());
    assertSame(entry, branch.getOnlyParent());
    // The exit inherits the Sink's parents in the order they were linked: block first, then right.
    assertEquals(List.of(block, right), new ArrayList<>(exit.getParents()));
    assertSame(exit, block.getOnlyChild());
    assertSame(exit, right.getOnlyChild());
    assertFalse(source.hasChildren());
    assertTrue(sink.getParents().isEmpty());
  }

  @Test
  public void isTypeHoldsOnlyWhenEveryNodeMatches() {
    final BasicBlock block = new BasicBlock(x, NodeValue.newInteger(1));
    // Two BasicBlocks with different contents still match. A single Merge or Process among the
    // nodes makes the check false.
    assertTrue(CfgUtils.isType(CfgNodeType.BASIC_BLOCK, block, new BasicBlock(x, x)));
    assertFalse(CfgUtils.isType(CfgNodeType.BASIC_BLOCK, block, new Merge()));
    assertFalse(CfgUtils.isType(CfgNodeType.BASIC_BLOCK, block, new Process()));
  }
}
