/*
 * Tests that an engine's command-line parsing keeps the values of the parameters it registered and
 * steps over everything else: another engine's list, unknown options with and without values, and
 * a trailing one.
 */
package ru.galrivex.retrascope.basis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import org.apache.commons.cli.ParseException;
import org.junit.Test;

public class EngineTest {
  private static final Parameter DIRECTORY = new Parameter("dir", true, "a directory");
  private static final Parameter COUNT = new Parameter("count", true, "a count");

  private final Engine engine = new Engine("test", EntityType.get("in"), EntityType.get("out")) {
    {
      addParameter(DIRECTORY);
      addParameter(COUNT);
    }

    @Override
    public Entity start(final Map<EntityType, Entity> inputs) {
      // start is never called here; only parsing is exercised.
      return null;
    }
  };

  @Test
  public void parsingKeepsOwnOptionsAndSkipsThoseOfOtherEngines() throws ParseException {
    final Arguments arguments = engine.parseCommandLine(new String[] {
        "--engines", "a,b", "--dir", "out", "--other", "3", "--flag", "--count=5", "--last", "x"});
    assertEquals("out", arguments.getValue(DIRECTORY, "none"));
    // The --count=5 form gives 5, just as a separate value would.
    assertEquals("5", arguments.getValue(COUNT, "none"));
    // An option named dir2 is not dir, so the default comes back.
    assertEquals("none", engine.parseCommandLine(new String[] {"--dir2", "x"}).getValue(DIRECTORY, "none"));
    // Arguments made directly, not by the engine, return the default even for --dir.
    assertEquals("none", new Arguments(new String[] {"--dir", "out"}).getValue(DIRECTORY, "none"));
    assertThrows(ParseException.class, () -> engine.parseCommandLine(new String[] {"--dir"}));
  }
}
