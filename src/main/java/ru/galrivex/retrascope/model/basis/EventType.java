/*
 * The edge an event fires on: either direction, rising or falling.
 */
package ru.galrivex.retrascope.model.basis;

public enum EventType {
  ANY_EDGE,
  POSITIVE_EDGE,
  NEGATIVE_EDGE
}
