// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

/**
 * Calls the visitor on every operation of a tree, the root first, until it aborts.
 */
public final class ExprTreeWalker {
  private final ExprTreeVisitor visitor;

  public ExprTreeWalker(final ExprTreeVisitor visitor) {
    this.visitor = visitor;
  }

  public void visit(final Node root) {
    if (root instanceof NodeOperation && visitor.getStatus() != ExprTreeVisitor.Status.ABORT) {
      final NodeOperation operation = (NodeOperation) root;
      visitor.onOperationBegin(operation);
      for (int i = 0; i < operation.getOperandCount(); ++i) {
        visit(operation.getOperand(i));
      }
    }
  }
}
