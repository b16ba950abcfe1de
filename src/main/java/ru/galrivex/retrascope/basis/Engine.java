package ru.galrivex.retrascope.basis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A step of the chain: it takes entities of its input types and produces one of its output type.
 * Its options are long command-line options; one command line serves every engine of a chain.
 */
public abstract class Engine {
  private final String id;
  private final List<EntityType> inputTypes = new ArrayList<>();
  private final EntityType outputType;
  private final List<Parameter> parameters = new ArrayList<>();

  protected Engine(final String id, final EntityType inputType, final EntityType outputType) {
    this.id = id;
    this.outputType = outputType;
    inputTypes.add(inputType);
  }

  protected void addInputType(final EntityType inputType) {
    inputTypes.add(inputType);
  }

  protected void addParameter(final Parameter parameter) {
    parameters.add(parameter);
  }

  public String getId() {
    return id;
  }

  public List<EntityType> getInputTypes() {
    return Collections.unmodifiableList(inputTypes);
  }

  public EntityType getOutputType() {
    return outputType;
  }

  /**
   * Parses this engine's options. The options of other engines are skipped, each with the token
   * after it unless that token is an option itself.
   */
  protected Arguments parseCommandLine(final String[] args) throws ParseException {
    final Options options = new Options();
    for (final Parameter parameter : parameters) {
      options.addOption(Option.builder().longOpt(parameter.getName()).hasArg(parameter.hasArg())
          .desc(parameter.getDescription()).build());
    }
    final List<String> own = new ArrayList<>();
    for (int i = 0; i < args.length; ++i) {
      if (!args[i].startsWith("--")) {
        continue;
      }
      final String name = args[i].substring(2).split("=", 2)[0];
      final boolean hasNextValue = !args[i].contains("=") && i + 1 < args.length && !args[i + 1].startsWith("--");
      if (options.hasLongOption(name)) {
        own.add(args[i]);
        if (options.getOption(name).hasArg() && hasNextValue) {
          own.add(args[++i]);
        }
      } else if (hasNextValue) {
        ++i;
      }
    }
    return new Arguments(args, new DefaultParser().parse(options, own.toArray(new String[0])));
  }

  /**
   * This engine's options from the command line among the inputs (none without one); a line
   * that doesn't parse is an IllegalArgumentException.
   */
  protected Arguments parseArguments(final Map<EntityType, Entity> inputs) {
    final Arguments arguments = (Arguments) inputs.get(Arguments.TYPE);
    try {
      return parseCommandLine(arguments == null ? new String[0] : arguments.getCommandLine());
    } catch (final ParseException e) {
      throw new IllegalArgumentException("The command line of " + id + " doesn't parse: " + e.getMessage(), e);
    }
  }

  public abstract Entity start(Map<EntityType, Entity> inputs);
}
