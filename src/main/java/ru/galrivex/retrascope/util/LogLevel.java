package ru.galrivex.retrascope.util;

import java.util.logging.Level;

/**
 * Adds DEBUG and ERROR to the levels of java.util.logging.
 */
public class LogLevel extends Level {
  private static final long serialVersionUID = 1L;

  public static final Level DEBUG = new LogLevel("DEBUG", 500);
  public static final Level ERROR = new LogLevel("ERROR", 1000);

  protected LogLevel(final String name, final int value) {
    super(name, value);
  }
}
