// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.data.types.bitvector;

import java.math.BigInteger;
import java.util.Objects;

/**
 * An unsigned bit vector of a fixed width.
 */
public final class BitVector {
  public static final BitVector FALSE = valueOf(BigInteger.ZERO, 1);
  public static final BitVector TRUE = valueOf(BigInteger.ONE, 1);

  private final BigInteger value;
  private final int size;

  private BitVector(final BigInteger value, final int size) {
    this.value = value;
    this.size = size;
  }

  /**
   * The value is taken modulo 2^size.
   */
  public static BitVector valueOf(final BigInteger value, final int size) {
    return new BitVector(value.mod(BigInteger.ONE.shiftLeft(size)), size);
  }

  public BigInteger getValue() {
    return value;
  }

  public int getSize() {
    return size;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof BitVector
        && ((BitVector) other).size == size && ((BitVector) other).value.equals(value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, size);
  }

  /**
   * Binary digits, the most significant first, padded to the width.
   */
  @Override
  public String toString() {
    final String digits = value.toString(2);
    return "0".repeat(Math.max(0, size - digits.length())) + digits;
  }
}
