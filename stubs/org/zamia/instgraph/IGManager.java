// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of elaborated modules, by signature.
 */
public final class IGManager {
  private final Map<String, IGModule> modules = new HashMap<>();

  public void add(final String signature, final IGModule module) {
    modules.put(signature, module);
  }

  /**
   * Null when no module has the signature.
   */
  public IGModule findModule(final String signature) {
    return modules.get(signature);
  }
}
