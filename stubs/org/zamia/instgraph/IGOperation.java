// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * An expression of the design.
 */
public abstract class IGOperation extends IGContainerItem {
  protected IGOperation(final String id) {
    super(id);
  }

  public int getNumOperands() {
    return 0;
  }

  public IGOperation getOperand(final int index) {
    throw new IndexOutOfBoundsException(index);
  }

  public abstract String toHRString();

  @Override
  public String toString() {
    return toHRString();
  }
}
