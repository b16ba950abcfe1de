// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public final class IGOperationUnary extends IGOperation {
  public enum UnaryOp { NEG, NOT }

  private final IGOperation a;
  private final UnaryOp unaryOp;

  public IGOperationUnary(final IGOperation a, final UnaryOp unaryOp) {
    super(null);
    this.a = a;
    this.unaryOp = unaryOp;
  }

  public IGOperation getA() {
    return a;
  }

  public UnaryOp getUnaryOp() {
    return unaryOp;
  }

  @Override
  public int getNumOperands() {
    return 1;
  }

  @Override
  public IGOperation getOperand(final int index) {
    return index == 0 ? a : super.getOperand(index);
  }

  @Override
  public String toHRString() {
    return unaryOp + " " + a.toHRString();
  }
}
