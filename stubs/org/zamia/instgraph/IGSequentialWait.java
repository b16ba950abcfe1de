// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import java.util.ArrayList;
import java.util.List;

/**
 * wait on a sensitivity list, until a condition (null when there is none).
 */
public final class IGSequentialWait extends IGSequentialStatement {
  private final List<IGOperation> sensitivityList;
  private final IGOperation conditionClause;

  public IGSequentialWait(final List<IGOperation> sensitivityList, final IGOperation conditionClause) {
    this.sensitivityList = new ArrayList<>(sensitivityList);
    this.conditionClause = conditionClause;
  }

  public int getNumSensitivityOps() {
    return sensitivityList.size();
  }

  public IGOperation getSensitivityListOp(final int index) {
    return sensitivityList.get(index);
  }

  public IGOperation getConditionClause() {
    return conditionClause;
  }

  @Override
  public String toHRString() {
    return "wait on " + sensitivityList + (conditionClause != null ? " until " + conditionClause : "");
  }
}
