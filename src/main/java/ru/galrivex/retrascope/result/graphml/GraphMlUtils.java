package ru.galrivex.retrascope.result.graphml;

import java.io.PrintWriter;

/**
 * Writes GraphML that yEd and plain GraphML readers open: every node carries its label as plain
 * data and as a yEd shape node with the given shape and fill colour.
 */
public final class GraphMlUtils {
  /** The longest label printed in full; longer ones are cropped. */
  public static final int CROPPING_TEXT = 40;

  private GraphMlUtils() {}

  public static void onGraphMlBegin(final PrintWriter writer) {
    writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
    writer.println("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\""
        + " xmlns:y=\"http://www.yworks.com/xml/graphml\">");
    writer.println("  <key for=\"node\" id=\"label\" attr.name=\"label\" attr.type=\"string\"/>");
    writer.println("  <key for=\"node\" id=\"graphics\" yfiles.type=\"nodegraphics\"/>");
  }

  public static void onGraphMlEnd(final PrintWriter writer) {
    writer.println("</graphml>");
  }

  public static void closeGraphMlFile(final PrintWriter writer) {
    writer.close();
  }

  public static void onGraphBegin(final PrintWriter writer, final String id) {
    writer.println("  <graph id=\"G" + escape(id) + "\" edgedefault=\"directed\">");
  }

  public static void onGraphEnd(final PrintWriter writer) {
    writer.println("  </graph>");
  }

  public static void printNode(final PrintWriter writer, final String id, final String label,
      final String shape, final String color) {
    final String text = escape(label);
    writer.println("    <node id=\"" + escape(id) + "\">");
    writer.println("      <data key=\"label\">" + text + "</data>");
    writer.println("      <data key=\"graphics\"><y:ShapeNode><y:Fill color=\"" + color
        + "\" transparent=\"false\"/><y:NodeLabel>" + text + "</y:NodeLabel><y:Shape type=\""
        + shape + "\"/></y:ShapeNode></data>");
    writer.println("    </node>");
  }

  /**
   * Crops a label longer than maxLength to its first maxLength characters and "...".
   */
  public static void printNode(final PrintWriter writer, final String id, final String label,
      final String shape, final String color, final int maxLength) {
    printNode(writer, id, label.length() > maxLength ? label.substring(0, maxLength) + "..." : label,
        shape, color);
  }

  public static void printEdge(final PrintWriter writer, final String source, final String target) {
    writer.println("    <edge source=\"" + escape(source) + "\" target=\"" + escape(target) + "\"/>");
  }

  private static String escape(final String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
