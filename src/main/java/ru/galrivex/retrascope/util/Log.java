/*
 * Static java.util.logging helpers: a shared logger under the package-root name, per-class loggers
 * named by the full class name, and print, which logs to the shared one.
 */
package ru.galrivex.retrascope.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {
  private static final String ROOT_LOGGER_NAME = "ru.galrivex.retrascope";

  private Log() {}

  public static Logger getLogger() {
    return Logger.getLogger(ROOT_LOGGER_NAME);
  }

  public static Logger getLogger(final Class<?> type) {
    return Logger.getLogger(type.getName());
  }

  public static void print(final Level level, final String message) {
    getLogger().log(level, message);
  }
}
