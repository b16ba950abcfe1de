// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.data;

/**
 * A named value, as the solver reports it.
 */
public final class Variable {
  private final String name;
  private final Data data;

  public Variable(final String name, final Data data) {
    this.name = name;
    this.data = data;
  }

  public String getName() {
    return name;
  }

  public Data getData() {
    return data;
  }

  @Override
  public String toString() {
    return name + "=" + data;
  }
}
