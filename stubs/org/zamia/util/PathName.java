// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.util;

/**
 * A hierarchical path in the design.
 */
public final class PathName {
  private final String path;

  public PathName(final String path) {
    this.path = path;
  }

  @Override
  public String toString() {
    return path;
  }
}
