/*
 * Runs CounterExample.main through the whole engine chain — EFSM transformation, test generation,
 * GraphML printing and VHDL testbench printing — and checks that every expected output file was
 * written. File.length() returns 0 for a file that does not exist, so the single assertion catches
 * both a missing file and an empty one.
 */
package ru.galrivex.retrascope.example;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CounterExampleTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void wholeChainWritesGraphMlAndTestbench() {
    final File graphMl = new File(folder.getRoot(), "counter.graphml");
    final File testbench = new File(folder.getRoot(), "tb");
    CounterExample.main(new String[] {"--engines",
        "cgaa-efsm-transformer,efsm-fate-test-generator,efsm-graphml-printer,test-vhdl-testbench-printer",
        "--efsm-graphml", graphMl.getPath(), "--testbench-dir", testbench.getPath()});
    for (final File file : new File[] {graphMl, new File(testbench, "counter_testbench.vhd"),
        new File(testbench, "counter.tst"), new File(testbench, "tst_parser.vhd")}) {
      assertTrue(file + " is written", file.length() > 0);
    }
  }
}
