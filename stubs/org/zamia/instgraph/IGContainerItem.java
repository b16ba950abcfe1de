// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public abstract class IGContainerItem extends IGItem {
  private final String id;

  protected IGContainerItem(final String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
