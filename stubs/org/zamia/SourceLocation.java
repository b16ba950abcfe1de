// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia;

/**
 * A place in the VHDL source; the stand-in keeps none.
 */
public final class SourceLocation {
}
