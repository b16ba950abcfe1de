package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

import ru.galrivex.retrascope.engine.efsm.Replays;

public class FateTestGeneratorTest {
  private static final String CHAIN = "cgaa-efsm-transformer,efsm-fate-test-generator";

  @Test
  public void fateTestReplaysToFullCoverage() {
    Replays.assertTestCoversEfsm(Replays.launchOnCounter("--engines", CHAIN, "--fate-sequences", "2", "--fate-length", "4"));
  }

  @Test
  public void fatePlusTestReplaysToFullCoverage() {
    Replays.assertTestCoversEfsm(Replays.launchOnCounter("--engines", CHAIN, "--fate-directed", "fate-plus"));
  }

  @Test
  public void unknownDirectedGenerationIsRefused() {
    assertThrows(IllegalArgumentException.class,
        () -> Replays.launchOnCounter("--engines", CHAIN, "--fate-directed", "other"));
  }
}
