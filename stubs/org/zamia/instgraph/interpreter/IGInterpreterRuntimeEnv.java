// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia.instgraph.interpreter;

/**
 * The interpreter's run-time environment; the stand-in needs none.
 */
public final class IGInterpreterRuntimeEnv {
}
