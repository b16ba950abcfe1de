/*
 * Kinds of process graph nodes, returned by each node's getType.
 */
package ru.galrivex.retrascope.model.cfg;

public enum CfgNodeType {
  SOURCE,
  SINK,
  BASIC_BLOCK,
  SWITCH,
  CASE,
  MERGE,
  WAIT
}
