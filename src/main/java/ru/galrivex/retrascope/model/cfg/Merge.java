/*
 * A dataless node of type MERGE, reported by the walker through onMergeBegin.
 */
package ru.galrivex.retrascope.model.cfg;

public final class Merge extends CfgNode {
  @Override
  public CfgNodeType getType() {
    return CfgNodeType.MERGE;
  }
}
