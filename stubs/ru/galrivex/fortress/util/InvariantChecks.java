// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.util;

public final class InvariantChecks {
  private InvariantChecks() {}

  public static void checkNotNull(final Object object) {
    if (object == null) {
      throw new IllegalArgumentException("Unexpected null.");
    }
  }
}
