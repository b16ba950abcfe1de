// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * An attribute of a prefix, such as clk'event.
 */
public final class IGOperationAttribute extends IGOperation {
  public enum AttrOp { EVENT }

  private final AttrOp attrOp;
  private final IGItem item;

  public IGOperationAttribute(final AttrOp attrOp, final IGItem item) {
    super(null);
    this.attrOp = attrOp;
    this.item = item;
  }

  public AttrOp getAttrOp() {
    return attrOp;
  }

  public IGItem getItem() {
    return item;
  }

  @Override
  public String toHRString() {
    return item + "'" + attrOp.name().toLowerCase();
  }
}
