// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

public class ExprTreeVisitorDefault implements ExprTreeVisitor {
  private Status status = Status.OK;

  @Override
  public Status getStatus() {
    return status;
  }

  protected void setStatus(final Status status) {
    this.status = status;
  }

  @Override
  public void onOperationBegin(final NodeOperation operation) {
    // Empty.
  }
}
