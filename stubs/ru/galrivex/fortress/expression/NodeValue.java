// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

import java.math.BigInteger;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.types.bitvector.BitVector;

public final class NodeValue extends Node {
  private final Data data;

  public NodeValue(final Data data) {
    this.data = data;
  }

  public static NodeValue newBoolean(final boolean value) {
    return new NodeValue(Data.newBoolean(value));
  }

  public static NodeValue newInteger(final int value) {
    return new NodeValue(Data.newInteger(value));
  }

  public static NodeValue newBitVector(final BitVector value) {
    return new NodeValue(new Data(DataType.BIT_VECTOR(value.getSize()), value));
  }

  public Data getData() {
    return data;
  }

  public BigInteger getInteger() {
    return (BigInteger) data.getValue();
  }

  @Override
  public DataType getDataType() {
    return data.getType();
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof NodeValue && data.equals(((NodeValue) other).data);
  }

  @Override
  public int hashCode() {
    return data.hashCode();
  }

  @Override
  public String toString() {
    return data.toString();
  }
}
