// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import java.util.ArrayList;
import java.util.List;

public final class IGSequenceOfStatements extends IGSequentialStatement {
  private final List<IGSequentialStatement> statements = new ArrayList<>();

  public IGSequenceOfStatements(final IGSequentialStatement... statements) {
    this.statements.addAll(List.of(statements));
  }

  public int getNumStatements() {
    return statements.size();
  }

  public IGSequentialStatement getStatement(final int index) {
    return statements.get(index);
  }

  @Override
  public String toHRString() {
    return statements.toString();
  }
}
