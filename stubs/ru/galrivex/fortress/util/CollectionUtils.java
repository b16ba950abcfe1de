// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.util;

import java.util.Collections;
import java.util.Set;

public final class CollectionUtils {
  private CollectionUtils() {}

  public static <T> boolean areIntersectedSets(final Set<T> first, final Set<T> second) {
    return !Collections.disjoint(first, second);
  }
}
