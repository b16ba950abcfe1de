package ru.galrivex.retrascope.engine.test.printer.testbench;

import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Test;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.Vector;

/**
 * Writes a test as a pattern file: one line per clock phase with one token per input, in the
 * given order, separated by single spaces. A vector with clock events gives two lines, before and
 * after the edge. An input that a vector leaves out keeps its value from the line before; every
 * input starts at 0.
 */
public final class DeciderLikeTestPatternPrinter {
  private DeciderLikeTestPatternPrinter() {}

  public static void print(final Test test, final Path file, final Set<String> inputSignalNames)
      throws IOException {
    final Map<String, String> tokens = new LinkedHashMap<>();
    for (final String name : inputSignalNames) {
      tokens.put(name, "0");
    }
    try (BufferedWriter writer = Files.newBufferedWriter(file, Charset.defaultCharset())) {
      for (final Sequence sequence : test.getSequences()) {
        for (final Vector vector : sequence.getVectors()) {
          for (final Transaction transaction : vector.getTransactions()) {
            for (final Map.Entry<String, NodeValue> value : transaction.getValues().entrySet()) {
              tokens.computeIfPresent(value.getKey(), (name, old) -> toToken(value.getValue()));
            }
          }
          boolean clocked = false;
          for (final Event event : vector.getEventList().getEvents()) {
            final boolean falling = event.getType() == EventType.NEGATIVE_EDGE;
            clocked |= tokens.computeIfPresent(event.getRangedVariable().getVariableName(),
                (name, old) -> falling ? "1" : "0") != null;
          }
          if (clocked) {
            writer.write(String.join(" ", tokens.values()));
            writer.newLine();
            for (final Event event : vector.getEventList().getEvents()) {
              final boolean falling = event.getType() == EventType.NEGATIVE_EDGE;
              tokens.computeIfPresent(event.getRangedVariable().getVariableName(),
                  (name, old) -> falling ? "0" : "1");
            }
          }
          writer.write(String.join(" ", tokens.values()));
          writer.newLine();
        }
      }
    }
  }

  /**
   * Booleans as 1 or 0, bit vectors in binary with the most significant bit first, numbers in
   * decimal.
   */
  private static String toToken(final NodeValue value) {
    final Object data = value.getData().getValue();
    if (data instanceof Boolean) {
      return (Boolean) data ? "1" : "0";
    }
    return data instanceof BigDecimal ? ((BigDecimal) data).toPlainString() : String.valueOf(data);
  }
}
