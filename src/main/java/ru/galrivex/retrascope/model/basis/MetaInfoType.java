/*
 * Keys for meta information, stored by name in nodes and variable data.
 */
package ru.galrivex.retrascope.model.basis;

public enum MetaInfoType {
  LOOP_NODE,
  HDL_TYPE_STR
}
