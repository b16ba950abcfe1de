// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import java.util.ArrayList;
import java.util.List;

/**
 * The declarations of a scope, in order.
 */
public final class IGContainer {
  private final List<IGContainerItem> items = new ArrayList<>();

  public void add(final IGContainerItem item) {
    items.add(item);
  }

  public int getNumLocalItems() {
    return items.size();
  }

  public IGContainerItem getLocalItem(final int index) {
    return items.get(index);
  }
}
