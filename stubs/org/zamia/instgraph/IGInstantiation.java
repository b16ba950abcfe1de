// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance of the design unit registered under the signature, with its port map.
 */
public final class IGInstantiation extends IGConcurrentStatement {
  private final String signature;
  private final List<IGMapping> mappings;

  public IGInstantiation(final String label, final String signature, final List<IGMapping> mappings) {
    super(label);
    this.signature = signature;
    this.mappings = new ArrayList<>(mappings);
  }

  public String getSignature() {
    return signature;
  }

  public int getNumMappings() {
    return mappings.size();
  }

  public IGMapping getMapping(final int index) {
    return mappings.get(index);
  }
}
