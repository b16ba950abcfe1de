// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import org.zamia.SourceLocation;

public abstract class IGItem {
  /**
   * Null: the stand-in keeps no source locations.
   */
  public SourceLocation computeSourceLocation() {
    return null;
  }
}
