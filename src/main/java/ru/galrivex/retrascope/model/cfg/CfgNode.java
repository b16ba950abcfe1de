package ru.galrivex.retrascope.model.cfg;

/**
 * A node of a process graph.
 */
public abstract class CfgNode extends CfgModelNode {
  public abstract CfgNodeType getType();
}
