// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public abstract class IGConcurrentStatement extends IGItem {
  private final String label;

  protected IGConcurrentStatement(final String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
