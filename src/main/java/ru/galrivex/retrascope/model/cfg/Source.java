/*
 * Entry node, replaced by CfgUtils.addAsSource; CfgWalker has no callback for it.
 */
package ru.galrivex.retrascope.model.cfg;

public final class Source extends CfgNode {
  @Override
  public CfgNodeType getType() {
    return CfgNodeType.SOURCE;
  }
}
