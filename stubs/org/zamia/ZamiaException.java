// Stand-in for the outside VHDL front end (org.zamia): plain data for a hand-built design, no parsing.
package org.zamia;

public class ZamiaException extends Exception {
  private static final long serialVersionUID = 1L;

  public ZamiaException(final String message) {
    super(message);
  }
}
