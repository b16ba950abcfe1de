/*
 * Tests that Launcher.launch rejects bad command lines with an IllegalArgumentException whose
 * message names the problem: an unknown engine in the list, options given with no --engines list,
 * and a chain that lists only the printer.
 */
package ru.galrivex.retrascope;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.galrivex.retrascope.model.cfg.Module;

public class LauncherTest {
  @Test
  public void refusesUnknownEngineAndMissingEngineList() {
    final Module top = new Module("work.top");
    final IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
        () -> Launcher.launch(top, new String[] {"--engines", "efsm-graphml-printer,no-such-engine"}));
    assertTrue(unknown.getMessage().contains("no-such-engine"));
    final IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
        () -> Launcher.launch(top, new String[] {"--efsm-graphml", "x.graphml"}));
    assertTrue(missing.getMessage().contains("--engines"));
    // Only the printer is listed, and the message is expected to mention efsm.
    final IllegalArgumentException noModel = assertThrows(IllegalArgumentException.class,
        () -> Launcher.launch(top, new String[] {"--engines", "efsm-graphml-printer"}));
    assertTrue(noModel.getMessage().contains("efsm"));
  }
}
