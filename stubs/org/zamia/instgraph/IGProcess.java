// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import java.util.ArrayList;
import java.util.List;

/**
 * A process with its declarations, body and sensitivity list.
 */
public final class IGProcess extends IGConcurrentStatement {
  private final IGContainer container = new IGContainer();
  private final IGSequenceOfStatements sequenceOfStatements;
  private final List<IGOperation> sensitivityList;

  public IGProcess(final String label, final List<IGOperation> sensitivityList,
      final IGSequenceOfStatements sequenceOfStatements) {
    super(label);
    this.sensitivityList = new ArrayList<>(sensitivityList);
    this.sequenceOfStatements = sequenceOfStatements;
  }

  public IGContainer getContainer() {
    return container;
  }

  public IGSequenceOfStatements getSequenceOfStatements() {
    return sequenceOfStatements;
  }

  public List<IGOperation> getSensitivityList() {
    return sensitivityList;
  }
}
