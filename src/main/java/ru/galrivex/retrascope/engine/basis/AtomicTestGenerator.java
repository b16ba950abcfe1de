package ru.galrivex.retrascope.engine.basis;

import java.util.Iterator;

import ru.galrivex.retrascope.result.test.Vector;

/**
 * Generates test sequences one at a time.
 */
public abstract class AtomicTestGenerator {
  /**
   * The vectors of the next sequence, or null when the generator has no more.
   */
  public abstract Iterator<Vector> getNextSequenceIterator();

  public abstract TestCoverage getSequenceCoverage();

  public abstract TestCoverage getTotalCoverage();
}
