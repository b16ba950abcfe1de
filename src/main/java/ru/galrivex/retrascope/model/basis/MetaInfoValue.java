package ru.galrivex.retrascope.model.basis;

/**
 * The roles of the nodes of a loop: counter := left, entry merge, range switch, counter step and
 * the merge after the step.
 */
public enum MetaInfoValue {
  LOOP_INIT,
  LOOP_ENTRY,
  LOOP_COND,
  LOOP_INC,
  LOOP_FIN
}
