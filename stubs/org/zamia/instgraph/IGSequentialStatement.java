// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public abstract class IGSequentialStatement extends IGItem {
  public abstract String toHRString();

  @Override
  public String toString() {
    return toHRString();
  }
}
