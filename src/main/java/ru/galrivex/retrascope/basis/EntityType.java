package ru.galrivex.retrascope.basis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of an entity, interned by its id: equal ids give the same object.
 */
public final class EntityType {
  private static final Map<String, EntityType> TYPES = new ConcurrentHashMap<>();

  private final String id;

  private EntityType(final String id) {
    this.id = id;
  }

  public static EntityType get(final String id) {
    return TYPES.computeIfAbsent(id, EntityType::new);
  }

  @Override
  public String toString() {
    return id;
  }
}
