package ru.galrivex.retrascope.basis;

import org.apache.commons.cli.CommandLine;

/**
 * The raw command line and, once an engine has parsed it, the values of that engine's options.
 */
public final class Arguments implements Entity {
  public static final EntityType TYPE = EntityType.get("arguments");

  private final String[] commandLine;
  private final CommandLine parsed;

  public Arguments(final String[] commandLine) {
    this(commandLine, null);
  }

  Arguments(final String[] commandLine, final CommandLine parsed) {
    this.commandLine = commandLine.clone();
    this.parsed = parsed;
  }

  public String[] getCommandLine() {
    return commandLine.clone();
  }

  /**
   * The option's value, or the default when the line is not parsed or the option is absent.
   */
  public String getValue(final Parameter parameter, final String defaultValue) {
    return parsed == null ? defaultValue : parsed.getOptionValue(parameter.getName(), defaultValue);
  }
}
