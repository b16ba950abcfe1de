package ru.galrivex.retrascope.engine.basis;

/**
 * How much of a model the generated tests cover.
 */
public interface TestCoverage {
  boolean isFull();
}
