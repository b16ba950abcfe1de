// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public final class IGSequentialExit extends IGSequentialStatement {
  private final String text;

  public IGSequentialExit(final String text) {
    this.text = text;
  }

  @Override
  public String toHRString() {
    return text;
  }
}
