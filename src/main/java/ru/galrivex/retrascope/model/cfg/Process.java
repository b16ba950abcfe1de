/*
 * Models one process: its graph hangs off its child edges, and a separate node list holds every
 * node for lookups. Declarations keep insertion order, and a later one for the same variable
 * replaces the earlier. The initial flag is fixed at construction and defaults to false. The
 * sensitivity list is null until set.
 */
package ru.galrivex.retrascope.model.cfg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.VariableDeclaration;

/**
 * A process graph. Its only child is the entry Source; its node list serves lookups and holds
 * each node once.
 */
public final class Process extends CfgModelNode {
  private final boolean initial;
  /**
   * Kept apart from the child edges, so nodes must be added here as well as linked into the graph.
   */
  private final List<CfgNode> nodes = new ArrayList<>();
  private final Map<NodeVariable, VariableDeclaration> declarations = new LinkedHashMap<>();
  private EventList sensitivityList;

  public Process() {
    this(false);
  }

  public Process(final boolean initial) {
    this.initial = initial;
  }

  public boolean isInitial() {
    return initial;
  }

  public void declareVariables(final Map<NodeVariable, VariableDeclaration> newDeclarations) {
    declarations.putAll(newDeclarations);
  }

  /**
   * Declares a variable that starts at its type's default value.
   */
  public void declareVariable(final NodeVariable variable) {
    // Pairs the type's default value with no invariant, for example false for a boolean or all
    // zero bits for a bit vector.
    declarations.put(variable, new VariableDeclaration(
        VariableDeclaration.getDefaultValue(variable.getDataType()), null));
  }

  public Map<NodeVariable, VariableDeclaration> getVariableDeclarations() {
    return declarations;
  }

  public EventList getSensitivityList() {
    return sensitivityList;
  }

  public void setSensitivityList(final EventList sensitivityList) {
    this.sensitivityList = sensitivityList;
  }

  public List<CfgNode> getNodes() {
    // Returns the backing list, so nodes added to it directly skip the duplicate check in addNode.
    return nodes;
  }

  public void addNodes(final Collection<CfgNode> newNodes) {
    for (final CfgNode node : newNodes) {
      addNode(node);
    }
  }

  public void addNode(final CfgNode node) {
    // Nodes do not override equals, so only the very same object counts as already present.
    if (!nodes.contains(node)) {
      nodes.add(node);
    }
  }
}
