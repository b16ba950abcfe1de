// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.solver;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.fortress.data.Variable;

public final class SolverResultBuilder {
  private final SolverResult.Status status;
  private final List<Variable> variables = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();

  public SolverResultBuilder(final SolverResult.Status status) {
    this.status = status;
  }

  public SolverResultBuilder addVariable(final Variable variable) {
    variables.add(variable);
    return this;
  }

  public SolverResultBuilder addError(final String error) {
    errors.add(error);
    return this;
  }

  public SolverResult build() {
    return new SolverResult(status, new ArrayList<>(variables), new ArrayList<>(errors));
  }
}
