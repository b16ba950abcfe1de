// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * A slice of an array, such as v(5 downto 2).
 */
public final class IGOperationRange extends IGOperation {
  private final IGOperation operand;
  private final IGRange range;

  public IGOperationRange(final IGOperation operand, final IGRange range) {
    super(null);
    this.operand = operand;
    this.range = range;
  }

  public IGOperation getOperand() {
    return operand;
  }

  public IGRange getRange() {
    return range;
  }

  @Override
  public String toHRString() {
    return operand.toHRString() + "(" + range.toHRString() + ")";
  }
}
