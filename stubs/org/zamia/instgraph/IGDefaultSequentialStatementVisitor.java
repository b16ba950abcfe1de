// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

/**
 * Calls the hook of a statement's class; a sequence visits each statement. It does not descend
 * into the bodies of if and loop statements. Every hook does nothing.
 */
public class IGDefaultSequentialStatementVisitor {
  /**
   * The stand-in keeps no operation visitor: the subclasses call their own.
   */
  public IGDefaultSequentialStatementVisitor(final IGDefaultOperationVisitor operationVisitor) {
    // Empty.
  }

  protected void visit(final IGSequentialStatement statement) {
    if (statement instanceof IGSequenceOfStatements) {
      final IGSequenceOfStatements sequence = (IGSequenceOfStatements) statement;
      for (int i = 0; i < sequence.getNumStatements(); ++i) {
        visit(sequence.getStatement(i));
      }
    } else if (statement instanceof IGSequentialAssignment) {
      visitAssignment((IGSequentialAssignment) statement);
    } else if (statement instanceof IGSequentialAssert) {
      visitAssert((IGSequentialAssert) statement);
    } else if (statement instanceof IGSequentialExit) {
      visitExit((IGSequentialExit) statement);
    } else if (statement instanceof IGSequentialIf) {
      visitIf((IGSequentialIf) statement);
    } else if (statement instanceof IGSequentialLoop) {
      visitLoop((IGSequentialLoop) statement);
    } else if (statement instanceof IGSequentialNext) {
      visitNext((IGSequentialNext) statement);
    } else if (statement instanceof IGSequentialProcedureCall) {
      visitCall((IGSequentialProcedureCall) statement);
    } else if (statement instanceof IGSequentialReport) {
      visitReport((IGSequentialReport) statement);
    } else if (statement instanceof IGSequentialReturn) {
      visitReturn((IGSequentialReturn) statement);
    } else if (statement instanceof IGSequentialWait) {
      visitWait((IGSequentialWait) statement);
    }
  }

  public void visitAssignment(final IGSequentialAssignment statement) {}

  public void visitAssert(final IGSequentialAssert statement) {}

  public void visitExit(final IGSequentialExit statement) {}

  public void visitIf(final IGSequentialIf statement) {}

  public void visitLoop(final IGSequentialLoop statement) {}

  public void visitNext(final IGSequentialNext statement) {}

  public void visitCall(final IGSequentialProcedureCall statement) {}

  public void visitReport(final IGSequentialReport statement) {}

  public void visitReturn(final IGSequentialReturn statement) {}

  public void visitWait(final IGSequentialWait statement) {}
}
