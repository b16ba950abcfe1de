// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

import java.util.Objects;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;

/**
 * A free variable; equal by name and type. Its data has no value and its user data is an opaque
 * slot.
 */
public final class NodeVariable extends Node {
  private final String name;
  private final DataType type;
  private Object userData;

  public NodeVariable(final String name, final DataType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  @Override
  public DataType getDataType() {
    return type;
  }

  public Data getData() {
    return new Data(type, null);
  }

  public boolean isType(final DataTypeId typeId) {
    return type.getTypeId() == typeId;
  }

  public Object getUserData() {
    return userData;
  }

  public void setUserData(final Object userData) {
    this.userData = userData;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof NodeVariable
        && name.equals(((NodeVariable) other).name) && type.equals(((NodeVariable) other).type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, type);
  }

  @Override
  public String toString() {
    return name;
  }
}
