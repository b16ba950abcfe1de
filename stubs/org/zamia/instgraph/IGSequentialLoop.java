// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * A for loop. Its children: 0 the range, 1 the loop parameter, 2 the while condition (none
 * here), 3 the loop's own declarations, 4 the body.
 */
public final class IGSequentialLoop extends IGSequentialStatement {
  private final IGItem[] children;

  public IGSequentialLoop(final IGRange range, final IGObject parameter, final IGSequenceOfStatements body) {
    children = new IGItem[] {range, parameter, null, null, body};
  }

  public IGItem getChild(final int index) {
    return children[index];
  }

  @Override
  public String toHRString() {
    return "for " + children[1] + " in " + ((IGRange) children[0]).toHRString() + " loop";
  }
}
