// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zamia.SourceLocation;
import org.zamia.ZamiaException;

/**
 * A constant: an integer, an enumeration literal or an array of constants.
 */
public final class IGStaticValue extends IGOperation {
  private final IGTypeStatic staticType;
  private final BigInteger num;
  private final int enumOrd;
  private final List<IGStaticValue> values;

  public IGStaticValue(final IGTypeStatic staticType, final long num) {
    this(staticType, BigInteger.valueOf(num), -1, List.of());
  }

  public IGStaticValue(final IGTypeStatic staticType, final String literal) {
    this(staticType, null, indexOf(staticType, literal), List.of());
  }

  public IGStaticValue(final IGTypeStatic staticType, final List<IGStaticValue> values) {
    this(staticType, null, -1, values);
  }

  private IGStaticValue(final IGTypeStatic staticType, final BigInteger num, final int enumOrd,
      final List<IGStaticValue> values) {
    super(null);
    this.staticType = staticType;
    this.num = num;
    this.enumOrd = enumOrd;
    this.values = new ArrayList<>(values);
  }

  private static int indexOf(final IGTypeStatic type, final String literal) {
    for (int i = 0; i < type.getNumEnumLiterals(); ++i) {
      if (type.getEnumLiteral(i).equalsIgnoreCase(literal)) {
        return i;
      }
    }
    throw new IllegalArgumentException(literal + " is not a literal of " + type.getId());
  }

  /**
   * The default of a type: 0, '0' for a character enumeration that has it, the left literal of
   * any other enumeration, and an array of its element's default.
   */
  public static IGStaticValue generateZ(final IGTypeStatic type, final SourceLocation location)
      throws ZamiaException {
    switch (type.getCat()) {
      case INTEGER:
        return new IGStaticValue(type, 0);
      case ENUM:
        for (int i = 0; type.isCharEnum() && i < type.getNumEnumLiterals(); ++i) {
          if (type.getEnumLiteral(i).equals("'0'")) {
            return new IGStaticValue(type, "'0'");
          }
        }
        return new IGStaticValue(type, type.getEnumLiteral(0));
      default:
        final IGStaticValue element = generateZ(type.getElementType(), location);
        return new IGStaticValue(type, Collections.nCopies(type.getCardinality(), element));
    }
  }

  public IGTypeStatic getStaticType() {
    return staticType;
  }

  public BigInteger getNum() {
    return num;
  }

  public int getEnumOrd() {
    return enumOrd;
  }

  public boolean isTrue() {
    return "TRUE".equalsIgnoreCase(toHRString());
  }

  public char getCharLiteral() {
    return staticType.getEnumLiteral(enumOrd).charAt(1);
  }

  public int getNumArrayEntries() {
    return values.size();
  }

  public IGStaticValue getValue(final int index) {
    return values.get(index);
  }

  @Override
  public String toHRString() {
    if (num != null) {
      return num.toString();
    }
    if (enumOrd >= 0) {
      return staticType.getEnumLiteral(enumOrd);
    }
    final StringBuilder text = new StringBuilder("\"");
    for (final IGStaticValue value : values) {
      text.append(value.toHRString().replace("'", ""));
    }
    return text.append('"').toString();
  }
}
