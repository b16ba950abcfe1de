/*
 * Engine that writes an EFSM model to a GraphML file through an EfsmGraphMlVisitor. The
 * constructor registers the output-file parameter; initialise then parses the command line,
 * records the file name, falling back to efsm-model.graphml, and opens the visitor's output file,
 * without which the visitor has no writer. getOutput returns the recorded name list. The static
 * print method does the same work without the engine, using its own visitor and walker.
 */
package ru.galrivex.retrascope.engine.efsm.printer.graphml;

import java.util.Map;

import org.apache.commons.cli.ParseException;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.FileNames;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.engine.efsm.EfsmEngine;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModelWalker;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

public class EfsmGraphMlPrinter extends EfsmEngine {
  /** Engine ID. */
  public static final String ENGINE_ID = "efsm-graphml-printer";

  /** Output. */
  public static final EntityType OUT_TYPE = EntityType.get("efsm-graphml");

  public static final Parameter OUT_FILE_NAME = new Parameter("efsm-graphml", true,
      "Output GraphML file");

  private static final String DEFAULT_FILE_NAME = "efsm-model.graphml";

  private FileNames fileNames;

  public EfsmGraphMlPrinter() {
    super(ENGINE_ID, new EfsmGraphMlVisitor(), OUT_TYPE);

    addParameter(OUT_FILE_NAME);
  }

  @Override
  public void initialise(Map<EntityType, Entity> inputs) {
    Arguments arguments = (Arguments) inputs.get(Arguments.TYPE);

    try {
      final Arguments engineArgs = parseCommandLine(arguments.getCommandLine());

      fileNames = new FileNames("graphml");
      fileNames.add(engineArgs.getValue(OUT_FILE_NAME, DEFAULT_FILE_NAME));

      // Only the first name is used; the list holds just the one added above.
      initGraphMlVisitor(fileNames.getList().get(0));

    } catch (ParseException e) {
      Log.print(LogLevel.ERROR, e.toString());
    }

  }

  public void initGraphMlVisitor(final String fileName) {
    ((EfsmGraphMlVisitor)visitor).initFile(fileName);
  }

  @Override
  public Entity getOutput() {
    return fileNames;
  }

  /**
   * Prints an EFSM model to the GraphML file.
   *
   * @param fileName GraphML file name.
   * @param efsm EFSM model to print.
   */
  public static void print(final String fileName, final EfsmModel efsm) {
    final EfsmGraphMlVisitor efsmGraphMlVisitor = new EfsmGraphMlVisitor();
    efsmGraphMlVisitor.initFile(fileName);

    final EfsmModelWalker efsmWalker = new EfsmModelWalker(efsmGraphMlVisitor);
    efsmWalker.start(efsm);
  }

}
