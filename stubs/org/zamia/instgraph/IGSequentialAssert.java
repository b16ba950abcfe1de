// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public final class IGSequentialAssert extends IGSequentialStatement {
  private final IGOperation op;
  private final IGOperation severity;

  /**
   * The severity is null when the assertion names none.
   */
  public IGSequentialAssert(final IGOperation op, final IGOperation severity) {
    this.op = op;
    this.severity = severity;
  }

  public IGOperation getOp() {
    return op;
  }

  public IGOperation getSeverity() {
    return severity;
  }

  @Override
  public String toHRString() {
    return "assert " + op.toHRString();
  }
}
