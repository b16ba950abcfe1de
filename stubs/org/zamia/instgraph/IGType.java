// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph;

import org.zamia.ZamiaException;
import org.zamia.instgraph.interpreter.IGInterpreterRuntimeEnv;

public abstract class IGType extends IGContainerItem {
  protected IGType(final String id) {
    super(id);
  }

  /**
   * The type with its bounds evaluated; the error mode and report are not used.
   */
  public abstract IGTypeStatic computeStaticType(IGInterpreterRuntimeEnv env, Object errorMode, Object report)
      throws ZamiaException;
}
