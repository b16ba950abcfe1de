// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * A reference to a declared object; its id is the object's.
 */
public final class IGOperationObject extends IGOperation {
  private final IGObject object;

  public IGOperationObject(final IGObject object) {
    super(object.getId());
    this.object = object;
  }

  public IGObject getObject() {
    return object;
  }

  @Override
  public String toHRString() {
    return object.getId();
  }
}
