// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import java.util.List;

import org.zamia.instgraph.interpreter.IGInterpreterRuntimeEnv;

/**
 * A type with known bounds. Its id is its VHDL text, such as "integer range 0 to 7".
 */
public final class IGTypeStatic extends IGType {
  public enum TypeCat { INTEGER, ENUM, ARRAY }

  private final TypeCat cat;
  private final Long low;
  private final Long high;
  private final List<String> enumLiterals;
  private final IGTypeStatic elementType;
  private final int cardinality;

  private IGTypeStatic(final String id, final TypeCat cat, final Long low, final Long high,
      final List<String> enumLiterals, final IGTypeStatic elementType, final int cardinality) {
    super(id);
    this.cat = cat;
    this.low = low;
    this.high = high;
    this.enumLiterals = enumLiterals;
    this.elementType = elementType;
    this.cardinality = cardinality;
  }

  /**
   * An integer type; null bounds leave it unbounded.
   */
  public static IGTypeStatic newInteger(final String id, final Long low, final Long high) {
    return new IGTypeStatic(id, TypeCat.INTEGER, low, high, List.of(), null, 0);
  }

  /**
   * An enumeration; character literals are written with their quotes, such as "'0'".
   */
  public static IGTypeStatic newEnum(final String id, final String... literals) {
    return new IGTypeStatic(id, TypeCat.ENUM, null, null, List.of(literals), null, 0);
  }

  public static IGTypeStatic newArray(final String id, final IGTypeStatic elementType, final int cardinality) {
    return new IGTypeStatic(id, TypeCat.ARRAY, null, null, List.of(), elementType, cardinality);
  }

  @Override
  public IGTypeStatic computeStaticType(final IGInterpreterRuntimeEnv env, final Object errorMode,
      final Object report) {
    return this;
  }

  public TypeCat getCat() {
    return cat;
  }

  public Long getStaticLow() {
    return low;
  }

  public Long getStaticHigh() {
    return high;
  }

  public boolean isBool() {
    return enumLiterals.equals(List.of("FALSE", "TRUE"));
  }

  public boolean isCharEnum() {
    return cat == TypeCat.ENUM && enumLiterals.stream().allMatch(l -> l.length() == 3 && l.charAt(0) == '\'');
  }

  public int getNumEnumLiterals() {
    return enumLiterals.size();
  }

  public String getEnumLiteral(final int index) {
    return enumLiterals.get(index);
  }

  public IGTypeStatic getElementType() {
    return elementType;
  }

  public int getCardinality() {
    return cardinality;
  }
}
