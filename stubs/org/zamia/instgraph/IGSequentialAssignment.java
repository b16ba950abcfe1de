// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public final class IGSequentialAssignment extends IGSequentialStatement {
  private final IGOperation target;
  private final IGOperation value;

  public IGSequentialAssignment(final IGOperation target, final IGOperation value) {
    this.target = target;
    this.value = value;
  }

  public IGOperation getTarget() {
    return target;
  }

  public IGOperation getValue() {
    return value;
  }

  @Override
  public String toHRString() {
    return target.toHRString() + " <= " + value.toHRString();
  }
}
