// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.data;

import java.math.BigInteger;
import java.util.Objects;

/**
 * A value of a data type: Boolean, BigInteger, BigDecimal or BitVector; null when there is none.
 */
public final class Data {
  private final DataType type;
  private final Object value;

  public Data(final DataType type, final Object value) {
    this.type = type;
    this.value = value;
  }

  public static Data newBoolean(final boolean value) {
    return new Data(DataType.BOOLEAN, value);
  }

  public static Data newInteger(final int value) {
    return new Data(DataType.INTEGER, BigInteger.valueOf(value));
  }

  public DataType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public boolean hasValue() {
    return value != null;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof Data
        && type.equals(((Data) other).type) && Objects.equals(value, ((Data) other).value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
