/*
 * Exit node: CfgWalker reports it through onSink, and CfgUtils.addAsSink replaces it.
 */
package ru.galrivex.retrascope.model.cfg;

public final class Sink extends CfgNode {
  @Override
  public CfgNodeType getType() {
    return CfgNodeType.SINK;
  }
}
