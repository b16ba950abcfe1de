// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public final class IGOperationBinary extends IGOperation {
  public enum BinOp { ADD, SUB, MUL, DIV, MOD, EQUAL, NEQUAL, LESS, LESSEQ, GREATER, GREATEREQ, AND, OR, XOR }

  private final IGOperation a;
  private final IGOperation b;
  private final BinOp binOp;

  public IGOperationBinary(final IGOperation a, final IGOperation b, final BinOp binOp) {
    super(null);
    this.a = a;
    this.b = b;
    this.binOp = binOp;
  }

  public IGOperation getA() {
    return a;
  }

  public IGOperation getB() {
    return b;
  }

  public BinOp getBinOp() {
    return binOp;
  }

  @Override
  public int getNumOperands() {
    return 2;
  }

  @Override
  public IGOperation getOperand(final int index) {
    return index == 0 ? a : index == 1 ? b : super.getOperand(index);
  }

  @Override
  public String toHRString() {
    return "(" + a.toHRString() + " " + binOp + " " + b.toHRString() + ")";
  }
}
