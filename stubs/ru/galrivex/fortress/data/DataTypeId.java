// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.data;

public enum DataTypeId {
  LOGIC_BOOLEAN,
  LOGIC_INTEGER,
  LOGIC_REAL,
  BIT_VECTOR
}
