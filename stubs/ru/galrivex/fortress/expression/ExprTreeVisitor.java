// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

public interface ExprTreeVisitor {
  enum Status {
    OK,
    ABORT
  }

  Status getStatus();

  void onOperationBegin(NodeOperation operation);
}
