package ru.galrivex.retrascope.model.cfg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.retrascope.model.basis.MetaInfoType;
import ru.galrivex.retrascope.model.basis.MetaInfoValue;

/**
 * A node of the CFG model. Nodes are equal only to themselves, and every edge is linked on both
 * sides: adding or removing a child also adds or removes the parent, and the other way round.
 */
public abstract class CfgModelNode {
  private final List<CfgModelNode> children = new ArrayList<>();
  private final List<CfgModelNode> parents = new ArrayList<>();
  private final Map<String, MetaInfoValue> metaInfo = new HashMap<>();

  public void addChild(final CfgModelNode child) {
    children.add(child);
    child.parents.add(this);
  }

  public void removeChild(final CfgModelNode child) {
    children.remove(child);
    child.parents.remove(this);
  }

  public void addParent(final CfgModelNode parent) {
    parent.addChild(this);
  }

  public void removeParent(final CfgModelNode parent) {
    parent.removeChild(this);
  }

  public boolean hasChildren() {
    return !children.isEmpty();
  }

  /**
   * The children in the order they were added.
   */
  public Collection<CfgModelNode> getChildren() {
    return Collections.unmodifiableList(children);
  }

  public Collection<CfgModelNode> getParents() {
    return Collections.unmodifiableList(parents);
  }

  public CfgModelNode getOnlyChild() {
    return getOnly(children, "child");
  }

  public CfgModelNode getOnlyParent() {
    return getOnly(parents, "parent");
  }

  private CfgModelNode getOnly(final List<CfgModelNode> nodes, final String role) {
    if (nodes.size() != 1) {
      throw new IllegalStateException(String.format("%s has %d nodes as %s.", this, nodes.size(), role));
    }
    return nodes.get(0);
  }

  /**
   * Stored under the type's name.
   */
  public void addMetaInfo(final MetaInfoType type, final MetaInfoValue value) {
    metaInfo.put(type.name(), value);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
  }
}
