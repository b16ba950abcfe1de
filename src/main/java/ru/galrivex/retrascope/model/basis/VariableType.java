package ru.galrivex.retrascope.model.basis;

/**
 * The kind of a variable: a port by its direction, an inner signal, a process variable or a
 * register flag.
 */
public enum VariableType {
  INPUT,
  OUTPUT,
  INOUT,
  SIGNAL,
  VARIABLE,
  REG;

  public static boolean isSignal(final VariableType type) {
    return type == INPUT || type == OUTPUT || type == INOUT || type == SIGNAL;
  }
}
