// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.vhdl.ast;

/**
 * Identifies a design unit by library, entity and architecture.
 */
public final class DMUID {
  private final String library;
  private final String entity;
  private final String architecture;

  public DMUID(final String library, final String entity, final String architecture) {
    this.library = library;
    this.entity = entity;
    this.architecture = architecture;
  }

  /**
   * LIB.ENT(ARCH), or LIB.ENT when the architecture has the entity's name.
   */
  public String toCompactString() {
    return library + "." + entity + (architecture.equals(entity) ? "" : "(" + architecture + ")");
  }
}
