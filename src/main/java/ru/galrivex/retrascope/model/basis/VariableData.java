package ru.galrivex.retrascope.model.basis;

import java.util.HashMap;
import java.util.Map;

/**
 * The user data of a variable: its kind and meta information stored under the type's name.
 */
public final class VariableData {
  private final VariableType variableType;
  private final Map<String, String> metaInfo = new HashMap<>();

  public VariableData(final VariableType variableType) {
    this.variableType = variableType;
  }

  public VariableType getVariableType() {
    return variableType;
  }

  public void addMetaInfo(final MetaInfoType type, final String value) {
    metaInfo.put(type.name(), value);
  }

  /**
   * Null when absent.
   */
  public String getMetaInfo(final String name) {
    return metaInfo.get(name);
  }
}
