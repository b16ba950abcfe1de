// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.data;

import java.math.BigDecimal;
import java.math.BigInteger;

import ru.galrivex.fortress.data.types.bitvector.BitVector;

/**
 * Random values of any data type.
 */
public final class Random {
  private static final java.util.Random GENERATOR = new java.util.Random();

  private Random() {}

  public static Data newValue(final DataType type) {
    switch (type.getTypeId()) {
      case LOGIC_BOOLEAN:
        return Data.newBoolean(GENERATOR.nextBoolean());
      case LOGIC_REAL:
        return new Data(type, BigDecimal.valueOf(GENERATOR.nextDouble()));
      case BIT_VECTOR:
        return new Data(type, BitVector.valueOf(new BigInteger(type.getSize(), GENERATOR), type.getSize()));
      default:
        return Data.newInteger(GENERATOR.nextInt());
    }
  }
}
