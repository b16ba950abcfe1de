/*
 * Turns the ids after --engines into engine instances and seeds an insertion-ordered map with the
 * command line, the top module and its CfgInterface. It then runs the engines strictly in the
 * listed order, each reading the map and putting its result under its output type. A later engine
 * therefore sees every earlier result. Every failure of the command line or of the chain is raised
 * as IllegalArgumentException.
 */
package ru.galrivex.retrascope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.engine.cgaa.transformer.efsm.CgaaEfsmTransformer;
import ru.galrivex.retrascope.engine.efsm.generator.test.DirectedTestGenerator;
import ru.galrivex.retrascope.engine.efsm.generator.test.fate.FateTestGenerator;
import ru.galrivex.retrascope.engine.efsm.printer.graphml.EfsmGraphMlPrinter;
import ru.galrivex.retrascope.engine.test.printer.testbench.vhdl.TestVhdlTestbenchPrinter;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.result.cfginterface.CfgInterface;

/**
 * Runs a chain of engines on the CFG of a design. The command line names the engines with
 * --engines id,id,... and carries the engines' own options.
 */
public final class Launcher {
  private static final String ENGINES_OPTION = "--engines";

  private Launcher() {}

  /**
   * Returns fresh instances on each call; launch calls it once per id and getEngineNames once
   * more, and engines are matched only by getId.
   */
  private static List<Engine> getEngines() {
    return List.of(new CgaaEfsmTransformer(), new FateTestGenerator(), new DirectedTestGenerator(),
        new EfsmGraphMlPrinter(), new TestVhdlTestbenchPrinter());
  }

  /**
   * Seeds the entities with the arguments, the top module and its interface, runs the named
   * engines in order, each result under its engine's output type, and returns the entities.
   */
  public static Map<EntityType, Entity> launch(final Module top, final String[] commandLine) {
    // All ids are resolved before any engine starts, so an unknown id fails the run before any
    // work is done. An id listed twice adds two instances, and the second one's output replaces
    // the first's.
    final List<Engine> chain = new ArrayList<>();
    for (final String id : getEngineIds(commandLine)) {
      chain.add(getEngines().stream().filter(e -> e.getId().equals(id)).findFirst().orElseThrow(
          () -> new IllegalArgumentException("Unknown engine: " + id + "; known engines: " + getEngineNames())));
    }
    final Map<EntityType, Entity> entities = new LinkedHashMap<>();
    // Only the raw line is stored here; each engine parses its own options from it.
    entities.put(Arguments.TYPE, new Arguments(commandLine));
    entities.put(Module.TYPE, top);
    entities.put(CfgInterface.TYPE, new CfgInterface(top));
    for (final Engine engine : chain) {
      for (final EntityType inputType : engine.getInputTypes()) {
        // Only the presence of each input type is checked, so order matters: an engine listed
        // before the engine producing its input fails here, even if that producer appears later.
        if (!entities.containsKey(inputType)) {
          throw new IllegalArgumentException(String.format(
              "Engine %s needs a %s input, which no engine before it produces.", engine.getId(), inputType));
        }
      }
      // put replaces any earlier entity of the same type, so later engines see the newest one.
      entities.put(engine.getOutputType(), engine.start(entities));
    }
    return entities;
  }

  /**
   * The first --engines token wins, written either as "--engines=a,b" or as "--engines a,b". A
   * bare --engines as the last token is passed over, and the loop ends in the error. Ids are split
   * on commas without trimming, so "a, b" yields " b", which matches no engine.
   */
  private static String[] getEngineIds(final String[] commandLine) {
    for (int i = 0; i < commandLine.length; ++i) {
      if (commandLine[i].startsWith(ENGINES_OPTION + "=")) {
        return commandLine[i].substring(ENGINES_OPTION.length() + 1).split(",");
      }
      if (commandLine[i].equals(ENGINES_OPTION) && i + 1 < commandLine.length) {
        return commandLine[i + 1].split(",");
      }
    }
    throw new IllegalArgumentException("Name the engines to run with " + ENGINES_OPTION
        + " id,id,...; known engines: " + getEngineNames());
  }

  private static List<String> getEngineNames() {
    final List<String> names = new ArrayList<>();
    for (final Engine engine : getEngines()) {
      names.add(engine.getId());
    }
    return names;
  }
}
