/*
 * Immutable name, argument flag and description of one long option; Engine.parseCommandLine turns
 * each into an Apache Commons CLI Option and uses hasArg to decide whether to consume the next
 * token.
 */
package ru.galrivex.retrascope.basis;

/**
 * A long command-line option of an engine.
 */
public final class Parameter {
  private final String name;
  private final boolean hasArg;
  private final String description;

  public Parameter(final String name, final boolean hasArg, final String description) {
    this.name = name;
    this.hasArg = hasArg;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public boolean hasArg() {
    return hasArg;
  }

  public String getDescription() {
    return description;
  }
}
