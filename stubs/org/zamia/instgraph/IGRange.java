// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public final class IGRange extends IGOperation {
  private final IGOperation left;
  private final IGOperation right;
  private final IGOperation ascending;

  public IGRange(final IGOperation left, final IGOperation right, final IGOperation ascending) {
    super(null);
    this.left = left;
    this.right = right;
    this.ascending = ascending;
  }

  public IGOperation getLeft() {
    return left;
  }

  public IGOperation getRight() {
    return right;
  }

  /**
   * A boolean constant.
   */
  public IGOperation getAscending() {
    return ascending;
  }

  @Override
  public String toHRString() {
    return left.toHRString() + (((IGStaticValue) ascending).isTrue() ? " to " : " downto ") + right.toHRString();
  }
}
