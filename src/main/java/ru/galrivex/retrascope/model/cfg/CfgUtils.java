package ru.galrivex.retrascope.model.cfg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CfgUtils {
  private CfgUtils() {}

  public static Source getSource(final Collection<CfgNode> nodes) {
    return (Source) getNode(nodes, CfgNodeType.SOURCE);
  }

  public static Sink getSink(final Collection<CfgNode> nodes) {
    return (Sink) getNode(nodes, CfgNodeType.SINK);
  }

  /**
   * The first node of the type, or null.
   */
  public static CfgNode getNode(final Collection<CfgNode> nodes, final CfgNodeType type) {
    for (final CfgNode node : nodes) {
      if (node.getType() == type) {
        return node;
      }
    }
    return null;
  }

  /**
   * True when every node is a CfgNode of the type.
   */
  public static boolean isType(final CfgNodeType type, final CfgModelNode... nodes) {
    for (final CfgModelNode node : nodes) {
      if (!(node instanceof CfgNode) || ((CfgNode) node).getType() != type) {
        return false;
      }
    }
    return true;
  }

  /**
   * Puts the entry in place of the fragment's Source: the entry leads to the Source's child.
   */
  public static void addAsSource(final List<CfgNode> fragment, final CfgNode entry) {
    final Source source = getSource(fragment);
    final CfgModelNode first = source.getOnlyChild();
    source.removeChild(first);
    entry.addChild(first);
    fragment.remove(source);
    fragment.add(entry);
  }

  /**
   * Puts the exit in place of the fragment's Sink: every parent of the Sink leads to the exit.
   */
  public static void addAsSink(final List<CfgNode> fragment, final CfgNode exit) {
    final Sink sink = getSink(fragment);
    for (final CfgModelNode parent : new ArrayList<>(sink.getParents())) {
      parent.removeChild(sink);
      parent.addChild(exit);
    }
    fragment.remove(sink);
    fragment.add(exit);
  }
}
