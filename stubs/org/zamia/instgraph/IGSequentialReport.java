// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public final class IGSequentialReport extends IGSequentialStatement {
  private final String text;

  public IGSequentialReport(final String text) {
    this.text = text;
  }

  @Override
  public String toHRString() {
    return text;
  }
}
