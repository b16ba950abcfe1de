/*
 * An ordered, growable list of test vectors; index i is the i-th step after the reset.
 */
package ru.galrivex.retrascope.result.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Vectors applied one after another, from a reset.
 */
public final class Sequence {
  private final List<Vector> vectors = new ArrayList<>();

  public void addVector(final Vector vector) {
    vectors.add(vector);
  }

  public void addVectors(final Collection<Vector> newVectors) {
    vectors.addAll(newVectors);
  }

  public int getLength() {
    return vectors.size();
  }

  public Vector getVector(final int index) {
    // Throws IndexOutOfBoundsException outside 0..getLength()-1.
    return vectors.get(index);
  }

  public List<Vector> getVectors() {
    // Returns the live list, so changes made through it alter the sequence.
    return vectors;
  }
}
