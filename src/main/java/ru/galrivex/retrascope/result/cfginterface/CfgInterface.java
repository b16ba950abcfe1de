/*
 * Collects the top module's input and output ports from its variable declarations. Each variable
 * is classified by the VariableType held in its user data. The constructor stores the two lists
 * under the module's name.
 */
package ru.galrivex.retrascope.result.cfginterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.Module;

/**
 * The ports of the top module, under the module's name.
 */
public final class CfgInterface implements Entity {
  public static final EntityType TYPE = EntityType.get("cfg-interface");

  /**
   * LinkedHashMap keeps insertion order for code that iterates the mapping.
   */
  private final Map<String, CfgSignalInterface> mapping = new LinkedHashMap<>();

  public CfgInterface(final Module top) {
    final List<NodeVariable> inputs = new ArrayList<>();
    final List<NodeVariable> outputs = new ArrayList<>();
    // The declarations' iteration order sets the order of ports in each list.
    for (final NodeVariable variable : top.getVariableDeclarations().keySet()) {
      // Variables without VariableData, and those of kind INOUT, SIGNAL or VARIABLE, match neither
      // branch and are left out of both lists.
      final VariableType type = variable.getUserData() instanceof VariableData
          ? ((VariableData) variable.getUserData()).getVariableType() : null;
      if (type == VariableType.INPUT) {
        inputs.add(variable);
      } else if (type == VariableType.OUTPUT) {
        outputs.add(variable);
      }
    }
    mapping.put(top.getName(), new CfgSignalInterface(inputs, outputs));
  }

  public Map<String, CfgSignalInterface> getMapping() {
    return mapping;
  }
}
