// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * A port association formal => actual; the actual is null for open.
 */
public final class IGMapping extends IGItem {
  private final IGOperation formal;
  private final IGOperation actual;

  public IGMapping(final IGOperation formal, final IGOperation actual) {
    this.formal = formal;
    this.actual = actual;
  }

  public IGOperation getFormal() {
    return formal;
  }

  public IGOperation getActual() {
    return actual;
  }
}
