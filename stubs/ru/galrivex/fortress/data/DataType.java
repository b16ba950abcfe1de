// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.data;

import java.math.BigInteger;
import java.util.Objects;

import ru.galrivex.fortress.data.types.bitvector.BitVector;

/**
 * A data type: boolean, integer, real or a bit vector of a given width. Equal by id and size.
 */
public final class DataType {
  public static final DataType BOOLEAN = new DataType(DataTypeId.LOGIC_BOOLEAN, 0);
  public static final DataType INTEGER = new DataType(DataTypeId.LOGIC_INTEGER, 0);
  public static final DataType REAL = new DataType(DataTypeId.LOGIC_REAL, 0);

  private final DataTypeId typeId;
  private final int size;

  private DataType(final DataTypeId typeId, final int size) {
    this.typeId = typeId;
    this.size = size;
  }

  public static DataType BIT_VECTOR(final int size) {
    return new DataType(DataTypeId.BIT_VECTOR, size);
  }

  public DataTypeId getTypeId() {
    return typeId;
  }

  public int getSize() {
    return size;
  }

  /**
   * Parses an integer or bit-vector value written in the given radix.
   */
  public Data valueOf(final String text, final int radix) {
    final BigInteger value = new BigInteger(text, radix);
    return new Data(this, typeId == DataTypeId.BIT_VECTOR ? BitVector.valueOf(value, size) : value);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof DataType
        && ((DataType) other).typeId == typeId && ((DataType) other).size == size;
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeId, size);
  }

  @Override
  public String toString() {
    return typeId == DataTypeId.BIT_VECTOR ? typeId + "(" + size + ")" : typeId.toString();
  }
}
