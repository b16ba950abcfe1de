package ru.galrivex.retrascope.basis;

/**
 * Marks what engines consume and produce; entities travel in a map keyed by their type.
 */
public interface Entity {
}
