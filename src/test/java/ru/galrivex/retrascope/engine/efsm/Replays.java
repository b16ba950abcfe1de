package ru.galrivex.retrascope.engine.efsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ru.galrivex.retrascope.Launcher;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.example.CounterExample;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.parser.vhdl.IgCfgBuilder;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Test;
import ru.galrivex.retrascope.result.test.Vector;

/**
 * Runs a chain on the counter example, then replays the generated test on fresh simulators.
 */
public final class Replays {
  private Replays() {}

  public static Map<EntityType, Entity> launchOnCounter(final String... commandLine) {
    return Launcher.launch(IgCfgBuilder.build(CounterExample.elaborate(), null, CounterExample.SIGNATURE), commandLine);
  }

  /**
   * Each sequence starts with a reset vector that enters the initial state, every later vector
   * takes a transition, and the sequences together take every transition.
   */
  public static void assertTestCoversEfsm(final Map<EntityType, Entity> entities) {
    final Efsm efsm = ((EfsmModel) entities.get(EfsmModel.TYPE)).getEfsms().get(0);
    final Test test = (Test) entities.get(EntityType.get(Test.ENTITY_TYPE_ID));
    assertEquals(Set.copyOf(efsm.getTransitions()), replay(efsm, test));
  }

  /**
   * Each sequence starts with a reset vector that enters the initial state and every later vector
   * takes a transition; returns the transitions taken.
   */
  public static Set<EfsmTransition> replay(final Efsm efsm, final Test test) {
    assertFalse(test.getSequences().isEmpty());
    final Set<EfsmTransition> taken = new LinkedHashSet<>();
    for (final Sequence sequence : test.getSequences()) {
      final EfsmSimulator simulator = new EfsmSimulator(efsm);
      for (int i = 0; i < sequence.getLength(); i++) {
        final Vector vector = sequence.getVector(i);
        simulator.setInputValues(vector.getTransactions());
        simulator.processEvents(vector.getEventList());
        if (i == 0) {
          assertEquals(efsm.getInitialState(), simulator.getCurrentState());
        } else {
          assertNotNull("vector " + i + " takes no transition", simulator.getLastTraversedTransition());
          taken.add(simulator.getLastTraversedTransition());
        }
      }
    }
    return taken;
  }
}
