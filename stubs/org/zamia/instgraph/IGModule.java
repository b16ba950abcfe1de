// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import org.zamia.vhdl.ast.DMUID;

/**
 * An elaborated design unit: its entity's declarations (the ports) and its architecture.
 */
public final class IGModule {
  private final DMUID duuid;
  private final IGContainer container = new IGContainer();
  private final IGStructure structure;

  public IGModule(final DMUID duuid, final IGStructure structure) {
    this.duuid = duuid;
    this.structure = structure;
  }

  public DMUID getDUUID() {
    return duuid;
  }

  public IGContainer getContainer() {
    return container;
  }

  public IGStructure getStructure() {
    return structure;
  }
}
