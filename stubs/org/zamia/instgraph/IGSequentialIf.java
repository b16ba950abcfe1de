// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

public final class IGSequentialIf extends IGSequentialStatement {
  private final IGOperation cond;
  private final IGSequenceOfStatements thenSOS;
  private final IGSequenceOfStatements elseSOS;

  /**
   * The else part is null when there is none.
   */
  public IGSequentialIf(final IGOperation cond, final IGSequenceOfStatements thenSOS,
      final IGSequenceOfStatements elseSOS) {
    this.cond = cond;
    this.thenSOS = thenSOS;
    this.elseSOS = elseSOS;
  }

  public IGOperation getCond() {
    return cond;
  }

  public IGSequenceOfStatements getThenSOS() {
    return thenSOS;
  }

  public IGSequenceOfStatements getElseSOS() {
    return elseSOS;
  }

  @Override
  public String toHRString() {
    return "if " + cond.toHRString();
  }
}
