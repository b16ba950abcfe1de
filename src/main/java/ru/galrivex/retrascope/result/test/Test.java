/*
 * A growable, ordered list of sequences, marked as an entity with the type id "test".
 */
package ru.galrivex.retrascope.result.test;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.retrascope.basis.Entity;

/**
 * Test sequences in order.
 */
public final class Test implements Entity {
  public static final String ENTITY_TYPE_ID = "test";

  private final List<Sequence> sequences = new ArrayList<>();

  public void addSequence(final Sequence sequence) {
    sequences.add(sequence);
  }

  public List<Sequence> getSequences() {
    // Returns the live list, not a copy.
    return sequences;
  }
}
