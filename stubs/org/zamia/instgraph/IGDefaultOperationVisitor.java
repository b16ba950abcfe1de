// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * Calls the hook of an operation's class; every hook does nothing.
 */
public class IGDefaultOperationVisitor {
  protected void visitOperation(final IGOperation operation) {
    if (operation instanceof IGStaticValue) {
      visitStaticValue((IGStaticValue) operation);
    } else if (operation instanceof IGOperationBinary) {
      visitBinary((IGOperationBinary) operation);
    } else if (operation instanceof IGOperationUnary) {
      visitUnary((IGOperationUnary) operation);
    } else if (operation instanceof IGOperationObject) {
      visitObject((IGOperationObject) operation);
    } else if (operation instanceof IGOperationAttribute) {
      visitAttribute((IGOperationAttribute) operation);
    } else if (operation instanceof IGOperationIndex) {
      visitIndex((IGOperationIndex) operation);
    } else if (operation instanceof IGOperationRange) {
      visitOpRange((IGOperationRange) operation);
    } else if (operation instanceof IGRange) {
      visitRange((IGRange) operation);
    }
  }

  public void visitStaticValue(final IGStaticValue value) {}

  public void visitBinary(final IGOperationBinary operation) {}

  public void visitUnary(final IGOperationUnary operation) {}

  public void visitObject(final IGOperationObject operation) {}

  public void visitAttribute(final IGOperationAttribute operation) {}

  public void visitIndex(final IGOperationIndex operation) {}

  public void visitOpRange(final IGOperationRange operation) {}

  public void visitRange(final IGRange range) {}
}
