// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * An element of an array, such as v(3).
 */
public final class IGOperationIndex extends IGOperation {
  private final IGOperation operand;
  private final IGOperation index;

  public IGOperationIndex(final IGOperation operand, final IGOperation index) {
    super(null);
    this.operand = operand;
    this.index = index;
  }

  public IGOperation getOperand() {
    return operand;
  }

  public IGOperation getIndex() {
    return index;
  }

  @Override
  public String toHRString() {
    return operand.toHRString() + "(" + index.toHRString() + ")";
  }
}
