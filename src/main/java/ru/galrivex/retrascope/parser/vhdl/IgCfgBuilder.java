package ru.galrivex.retrascope.parser.vhdl;

import org.zamia.instgraph.IGManager;
import org.zamia.instgraph.IGModule;
import org.zamia.instgraph.interpreter.IGInterpreterRuntimeEnv;
import org.zamia.util.PathName;

import ru.galrivex.retrascope.model.cfg.Module;

/**
 * The entry of the VHDL front end: turns an elaborated design unit into a CFG module.
 */
public final class IgCfgBuilder {
  private IgCfgBuilder() {}

  /**
   * Builds the module registered under the signature, named by its design unit's compact id,
   * with the entity's ports declared before the architecture's signals.
   */
  public static Module build(
      final IGManager manager,
      final IGInterpreterRuntimeEnv runtimeEnv,
      final String signature) {
    final IGModule igModule = manager.findModule(signature);
    if (igModule == null) {
      throw new IllegalArgumentException("No elaborated module has the signature " + signature + ".");
    }
    final Module top = new Module(igModule.getDUUID().toCompactString());
    final IgStructureCfgVisitor visitor = new IgStructureCfgVisitor(manager, runtimeEnv, top);
    top.declareVariables(visitor.getDeclarations(igModule.getContainer()));
    visitor.visit(igModule.getStructure(), new PathName(signature));
    return top;
  }
}
