// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import java.util.ArrayList;
import java.util.List;

/**
 * An architecture body or block: its declarations and concurrent statements.
 */
public final class IGStructure extends IGConcurrentStatement {
  private final IGContainer container = new IGContainer();
  private final List<IGConcurrentStatement> statements = new ArrayList<>();

  public IGStructure(final String label) {
    super(label);
  }

  public IGContainer getContainer() {
    return container;
  }

  public void add(final IGConcurrentStatement statement) {
    statements.add(statement);
  }

  public int getNumStatements() {
    return statements.size();
  }

  public IGConcurrentStatement getStatement(final int index) {
    return statements.get(index);
  }
}
