// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * A declared constant, signal (a port when it has a direction), variable or file.
 */
public final class IGObject extends IGContainerItem {
  public enum IGObjectCat { CONSTANT, SIGNAL, VARIABLE, FILE }

  public enum OIDir { NONE, IN, OUT, INOUT, BUFFER, LINKAGE }

  private final OIDir direction;
  private final IGOperation initialValue;
  private final IGObjectCat cat;
  private final IGType type;

  public IGObject(final OIDir direction, final IGOperation initialValue, final IGObjectCat cat,
      final IGType type, final String id) {
    super(id);
    this.direction = direction;
    this.initialValue = initialValue;
    this.cat = cat;
    this.type = type;
  }

  public OIDir getDirection() {
    return direction;
  }

  /**
   * Null when the declaration gives none.
   */
  public IGOperation getInitialValue() {
    return initialValue;
  }

  public IGObjectCat getCat() {
    return cat;
  }

  public IGType getType() {
    return type;
  }

  @Override
  public String toString() {
    return cat + " " + getId();
  }
}
