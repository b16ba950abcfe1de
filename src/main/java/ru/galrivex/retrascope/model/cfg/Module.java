/*
 * Describes a design unit as a CFG model node whose children mix processes and instantiated
 * modules. getProcesses and getModules tell them apart by class and build a new list on each call,
 * in child order. Declarations keep insertion order, and a later declaration of the same variable
 * replaces the earlier one. instantiate records an instance name and port bindings; once a name is
 * set, toString prints it before the module name.
 */
package ru.galrivex.retrascope.model.cfg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.VariableDeclaration;

/**
 * A design unit: its declared variables, its processes and its instantiated child modules. An
 * instantiated module maps its ports to the actual expressions of the instance.
 */
public final class Module extends CfgModelNode implements Entity {
  /**
   * The entity type under which modules are known, obtained by the name cfg.
   */
  public static final EntityType TYPE = EntityType.get("cfg");

  private final String name;
  private final Map<NodeVariable, VariableDeclaration> declarations = new LinkedHashMap<>();
  private String instanceName;
  /**
   * Keyed by port name; null until instantiate or setVariablesMapping is called.
   */
  private Map<String, Node> variablesMapping;

  public Module(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void declareVariables(final Map<NodeVariable, VariableDeclaration> newDeclarations) {
    declarations.putAll(newDeclarations);
  }

  /**
   * Declarations in declaration order.
   */
  public Map<NodeVariable, VariableDeclaration> getVariableDeclarations() {
    // Returns the backing map, so changes to it alter the module's declarations.
    return declarations;
  }

  public void instantiate(final String instanceName, final Map<String, Node> bindings) {
    this.instanceName = instanceName;
    // Stores the given map as it is, so the caller's later changes to it are seen here.
    this.variablesMapping = bindings;
  }

  public Map<String, Node> getVariablesMapping() {
    return variablesMapping;
  }

  public void setVariablesMapping(final Map<String, Node> mapping) {
    this.variablesMapping = mapping;
  }

  public List<Process> getProcesses() {
    final List<Process> processes = new ArrayList<>();
    for (final CfgModelNode child : getChildren()) {
      if (child instanceof Process) {
        processes.add((Process) child);
      }
    }
    return processes;
  }

  public List<Module> getModules() {
    final List<Module> modules = new ArrayList<>();
    for (final CfgModelNode child : getChildren()) {
      if (child instanceof Module) {
        modules.add((Module) child);
      }
    }
    return modules;
  }

  @Override
  public String toString() {
    // An instance prints as, for example, u1: adder; a module never instantiated prints only its
    // name.
    return instanceName == null ? name : instanceName + ": " + name;
  }
}
