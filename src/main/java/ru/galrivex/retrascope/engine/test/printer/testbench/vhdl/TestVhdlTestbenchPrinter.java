/*
 * Builds a VHDL testbench for a single module from a generated test and the module's signal
 * interface. start validates the inputs and both template files, resolves the output directory and
 * writes the test pattern file through DeciderLikeTestPatternPrinter. It then scans that file for
 * its longest line and longest space-separated value, copies the parser template with the value
 * length filled in, and expands the testbench template. Template lines holding list placeholders
 * are expanded by the build helpers, all fed by VhdlSignal name and type pairs from
 * mapExternalSignals and mapDataType. The pattern file must be written and measured before either
 * template is processed, because both templates receive its measurements.
 */
package ru.galrivex.retrascope.engine.test.printer.testbench.vhdl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.cli.ParseException;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.engine.test.printer.testbench.DeciderLikeTestPatternPrinter;
import ru.galrivex.retrascope.model.basis.MetaInfoType;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.result.cfginterface.CfgInterface;
import ru.galrivex.retrascope.result.cfginterface.CfgSignalInterface;
import ru.galrivex.retrascope.result.test.Test;
import ru.galrivex.retrascope.result.testbench.VhdlTestbench;

/**
 * Engine that turns a Test entity plus a CfgInterface (and, optionally, Arguments) into a
 * VhdlTestbench whose files live in one directory.
 */
public class TestVhdlTestbenchPrinter extends Engine {
    public final static String ENGINE_ID = "test-vhdl-testbench-printer";

    /**
     * Its value may contain the module-name placeholder, which start replaces with the normalised
     * module name before the path is used.
     */
    public final static Parameter TESTBENCH_DIRECTORY = new Parameter("testbench-dir", true,
            "A directory where testbenches are saved");

    public final static String TESTBENCH_DIR_NAME = "testbenches";

    /**
     * Yields testbenches/%MODULE_NAME%, so module "Counter" ends up in testbenches/Counter; the
     * class-qualified name lets this initializer refer to a constant declared further down without
     * a forward-reference error.
     */
    private final static String DEFAULT_TESTBENCH_DIRECTORY =
            TESTBENCH_DIR_NAME + File.separator + TestVhdlTestbenchPrinter.MODULE_NAME_PLACEHOLDER;

    private final static String TEST_FILE_EXTENSION = ".tst";
    /**
     * Relative path, so it resolves against the process working directory; start fails early if it
     * is not a regular file.
     */
    private final static Path TESTBENCH_PATTERN_FILE = Paths.get(
            "src", "main", "templates", "vhdl", "testbench");
    /**
     * Its file name, plus ".vhd", also names the copy written next to the testbench.
     */
    private final static Path DECIDER_PARSER_FILE = Paths.get(
            "src", "main", "templates", "vhdl", "tst_parser");

    /**
     * The clock period is fixed at 10 ns and substituted into the template; no parameter changes
     * it.
     */
    private final static String DEFAULT_CLOCK_PERIOD_VALUE = "10";
    private final static String DEFAULT_CLOCK_PERIOD_UNIT = "ns";

    /**
     * Placeholder tokens: simple ones are replaced in place on each template line, list ones cause
     * the whole line to be expanded into generated lines.
     */
    private final static String MODULE_NAME_PLACEHOLDER = "%MODULE_NAME%";
    private final static String CLOCK_PERIOD_VALUE_PLACEHOLDER = "%PERIOD_VALUE%";
    private final static String CLOCK_PERIOD_UNIT_PLACEHOLDER = "%PERIOD_UNIT%";
    private final static String TEST_FILE_NAME_PLACEHOLDER = "%TEST_FILE_NAME%";
    private final static String PORT_DECLARATION_PLACEHOLDER = "%PORT_DECLARATION%";
    private final static String SIGNAL_DECLARATION_PLACEHOLDER = "%SIGNAL_DECLARATION%";
    private final static String BUFFER_VARIABLE_DECLARATION_PLACEHOLDER =
                                                "%BUFFER_VARIABLE_DECLARATION%";
    private final static String PORT_MAP_DECLARATION_PLACEHOLDER = "%PORT_MAP_DECLARATION%";
    private final static String TABULATION_PLACEHOLDER = "%TABULATION%";
    private final static String PORT_NAME_PLACEHOLDER = "%PORT_NAME%";
    private final static String PORT_KIND_PLACEHOLDER = "%PORT_KIND%";
    private final static String PORT_TYPE_PLACEHOLDER = "%PORT_TYPE%";
    private final static String SIGNAL_NAME_PLACEHOLDER = "%SIGNAL_NAME%";
    private final static String SIGNAL_TYPE_PLACEHOLDER = "%SIGNAL_TYPE%";
    private final static String MAX_LINE_LENGTH_PLACEHOLDER = "%MAX_LINE_LENGTH%";
    private final static String MAX_VALUE_LENGTH_PLACEHOLDER = "%MAX_VALUE_LENGTH%";
    private final static String SIGNAL_ASSIGNMENT_PLACEHOLDER = "%SIGNAL_ASSIGNMENT%";
    private final static String BUFFER_VARIABLE_ASSIGNMENT_PLACEHOLDER =
                                                "%BUFFER_VARIABLE_ASSIGNMENT%";
    private final static String CONVERSION_FUNCTION_PLACEHOLDER = "%CONVERSION_FUNCTION%";

    /**
     * Declaration, assignment and conversion templates all use this suffix, so a signal "a" always
     * pairs with the variable "a_buffer".
     */
    private final static String BUFFER_VARIABLE_NAME_POSTFIX = "_buffer";

    /**
     * Produces e.g. "    clk: in std_logic" with no terminator; buildPortDeclaration adds the
     * separating semicolons.
     */
    private final static String PORT_DECLARATION =
            TABULATION_PLACEHOLDER + PORT_NAME_PLACEHOLDER
            + ": " + PORT_KIND_PLACEHOLDER + " " + PORT_TYPE_PLACEHOLDER;

    private final static String SIGNAL_DECLARATION =
            TABULATION_PLACEHOLDER + "signal "
            + SIGNAL_NAME_PLACEHOLDER + ": " + SIGNAL_TYPE_PLACEHOLDER + ";";

    /**
     * Produces e.g. "    variable a_buffer: integer;".
     */
    private final static String BUFFER_VARIABLE_DECLARATION =
            TABULATION_PLACEHOLDER + "variable "
            + SIGNAL_NAME_PLACEHOLDER + BUFFER_VARIABLE_NAME_POSTFIX + ": "
            + SIGNAL_TYPE_PLACEHOLDER + ";";

    /**
     * Produces e.g. "    a => a"; buildPortMapDeclaration adds the separating commas.
     */
    private final static String PORT_MAP_DECLARATION =
            TABULATION_PLACEHOLDER + PORT_NAME_PLACEHOLDER
            + " => " + SIGNAL_NAME_PLACEHOLDER;

    /**
     * Drives the signal from its buffer variable, e.g. "    a <= a_buffer;".
     */
    private final static String SIGNAL_ASSIGNMENT =
            TABULATION_PLACEHOLDER + SIGNAL_NAME_PLACEHOLDER
            + " <= " + SIGNAL_NAME_PLACEHOLDER + BUFFER_VARIABLE_NAME_POSTFIX + ";";

    /**
     * Calls a conversion routine on test_line_string, a name the templates must provide, e.g. "
     * string_to_integer(test_line_string, a_buffer);".
     */
    private final static String BUFFER_VARIABLE_ASSIGNMENT =
            TABULATION_PLACEHOLDER + CONVERSION_FUNCTION_PLACEHOLDER
            + "(test_line_string, "
            + SIGNAL_NAME_PLACEHOLDER + BUFFER_VARIABLE_NAME_POSTFIX + ");";

    private final static String INPUT_PORT_KIND = "in";
    private final static String OUTPUT_PORT_KIND = "out";

    /**
     * Ascending range from 0; mapDataType fills the upper bound with width minus one.
     */
    private final static String STD_LOGIC_VECTOR_PATTERN =
            "std_logic_vector (%LOWER_BOUND% to %UPPER_BOUND%)";

    private final static String UPPER_BOUND_PLACEHOLDER = "%UPPER_BOUND%";
    private final static String LOWER_BOUND_PLACEHOLDER = "%LOWER_BOUND%";

    /**
     * Fallback types looked up by DataType equality: a one-bit vector becomes std_logic and a
     * boolean becomes bit; wider bit vectors are handled separately in mapDataType.
     */
    private final static Map<DataType, String> DATA_TYPES_MAP =
            new HashMap<DataType, String>();

    static {
        DATA_TYPES_MAP.put(DataType.BIT_VECTOR(1), "std_logic");
        DATA_TYPES_MAP.put(DataType.INTEGER, "integer");
        DATA_TYPES_MAP.put(DataType.BOOLEAN, "bit");
        DATA_TYPES_MAP.put(DataType.REAL, "real");
    }

    /**
     * Keyed by the leading type word of a signal type; the case-insensitive ordering lets
     * "STD_LOGIC" from HDL meta-info find the same routine as "std_logic".
     */
    private final static Map<String, String> CONVERSION_FUNCTIONS_MAP =
            new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    static {
        CONVERSION_FUNCTIONS_MAP.put("std_logic", "string_to_std_logic");
        CONVERSION_FUNCTIONS_MAP.put("std_logic_vector", "string_to_std_logic_vector");
        CONVERSION_FUNCTIONS_MAP.put("integer", "string_to_integer");
        CONVERSION_FUNCTIONS_MAP.put("bit", "string_to_bit");
        CONVERSION_FUNCTIONS_MAP.put("bit_vector", "string_to_bit_vector");
        CONVERSION_FUNCTIONS_MAP.put("real", "string_to_real");
    }

    /**
     * Declares Test as the main input and VhdlTestbench as the output, with the interface as an
     * extra required input and the directory as an accepted parameter.
     */
    public TestVhdlTestbenchPrinter() {
        super(ENGINE_ID, EntityType.get(Test.ENTITY_TYPE_ID),
                EntityType.get(VhdlTestbench.ENTITY_TYPE_ID));

        addInputType(CfgInterface.TYPE);
        addParameter(TESTBENCH_DIRECTORY);
    }

    /**
     * Runs the whole generation in a fixed order: validate, choose directory, print and measure
     * the pattern file, copy the parser, expand the testbench template. Any failure throws and may
     * leave files already written in the directory.
     */
    @Override
    public VhdlTestbench start(Map<EntityType, Entity> inputs) {
        final Test test = (Test) inputs.get(EntityType.get(Test.ENTITY_TYPE_ID));
        final CfgInterface cfgInterface = (CfgInterface) inputs.get(CfgInterface.TYPE);

        if (test == null) {
            throw new IllegalArgumentException("No test entity has been found among inputs");
        }

        if (cfgInterface == null) {
            throw new IllegalArgumentException("No interface entity has been found among inputs");
        }

        // Both templates are checked before any file is created, so a missing template leaves the
        // output directory untouched.
        if (Files.notExists(TESTBENCH_PATTERN_FILE) || !Files.isRegularFile(TESTBENCH_PATTERN_FILE)) {
            throw new RetrascopeRuntimeException(
                    "No testbench pattern file " + TESTBENCH_PATTERN_FILE + " has been found");
        }

        if (Files.notExists(DECIDER_PARSER_FILE) || !Files.isRegularFile(DECIDER_PARSER_FILE)) {
            throw new RetrascopeRuntimeException(
                    "No decider parser library " + DECIDER_PARSER_FILE + " has been found");
        }

        // Keyed by module name; exactly one entry is accepted, as the next two checks enforce.
        final Map<String, CfgSignalInterface> interfaceMapping = cfgInterface.getMapping();
        if (cfgInterface.getMapping().isEmpty()) {
            throw new IllegalArgumentException("No interface information has been provided");
        }

        if (cfgInterface.getMapping().size() > 1) {
            throw new IllegalArgumentException(
                    "CfgInterface containing multiple modules is unsupported");
        }

        // The sole key, since the mapping was just shown to hold exactly one entry.
        final String moduleName = interfaceMapping.keySet().iterator().next();
        final String normalisedModuleName = normaliseModuleName(moduleName);
        final CfgSignalInterface externalSignals = interfaceMapping.get(moduleName);
        final Collection<NodeVariable> inputSignals = externalSignals.getInputs();
        // Keeps the interface order and drops repeated names; this order is handed to the pattern
        // printer and drives the per-input assignment lines, so both stay aligned.
        final Set<String> inputSignalNames = new LinkedHashSet<String>(inputSignals.size());

        // Take the names of the input signals from the interface specification.
        for (final NodeVariable input : inputSignals) {
            inputSignalNames.add(input.getName());
        }

        // Parse arguments and extract a directory where testbench files have to be saved.
        final Arguments arguments = (Arguments) inputs.get(Arguments.TYPE);
        // Used unchanged when no Arguments input is present or the parameter is absent from the
        // command line.
        String testbenchDirectoryString = DEFAULT_TESTBENCH_DIRECTORY;

        if (arguments != null) {
            try {
                // Parse failures and number-format errors are both rethrown as
                // IllegalArgumentException with the original as cause.
                final Arguments parsedArguments = parseCommandLine(arguments.getCommandLine());
                testbenchDirectoryString = parsedArguments.getValue(TESTBENCH_DIRECTORY,
                        testbenchDirectoryString);
            } catch (ParseException | NumberFormatException e) {
                throw new IllegalArgumentException(
                        "The exception has occurred while parsing command line arguments", e);
            }
        }

        // Substitute the normalised module name into the testbench directory path.
        final Path testbenchDirectory = Paths.get(testbenchDirectoryString.replace(
                MODULE_NAME_PLACEHOLDER, normalisedModuleName));

        // Create a target directory if it is not already existed.
        if (!Files.exists(testbenchDirectory)) {
            try {
                // Also creates any missing parent directories.
                Files.createDirectories(testbenchDirectory);
            } catch (IOException exception) {
                throw new RetrascopeRuntimeException(
                        "The exception has occurred while creating the target directory", exception);
            }
        }

        // E.g. module "Counter" gives Counter.tst inside the testbench directory.
        final Path testPatternFile = testbenchDirectory.resolve(
                normalisedModuleName + TEST_FILE_EXTENSION);

        // Both stay 0 if the pattern file is empty, and 0 is then what the templates receive.
        int maxLineLength = 0;
        int maxValueLength = 0;

        try {
            // Must precede the scan below, which reads the file this call writes.
            DeciderLikeTestPatternPrinter.print(test, testPatternFile, inputSignalNames);
        } catch (IOException e) {
            throw new RetrascopeRuntimeException(
                "The exception has occurred while printing test pattern file", e);
        }

        // Find the longest line and the longest value in the test pattern file.
        try(final BufferedReader testReader = Files.newBufferedReader(testPatternFile,
                                                            Charset.defaultCharset())) {
            String readerLine = testReader.readLine();
            String[] values;

            while (readerLine != null) {
                // The longest line length is substituted into the testbench template.
                if (readerLine.length() > maxLineLength) {
                    maxLineLength = readerLine.length();
                }

                // Splitting on single spaces yields empty strings for runs of spaces; their length
                // 0 never changes the maximum. For "0101 1 12" the line length is 9 and the
                // longest value is 4.
                values = readerLine.split(" ");

                // The longest value length is substituted into the testbench template
                // and into the decider parser library.
                for (final String value : values) {
                    if (value.length() > maxValueLength) {
                        maxValueLength = value.length();
                    }
                }

                readerLine = testReader.readLine();
            }
        } catch (IOException e) {
            throw new RetrascopeRuntimeException(
                    "The exception has occurred while reading test pattern file", e);
        }

        // The template's file name plus ".vhd", i.e. tst_parser.vhd in the testbench directory.
        final Path deciderParserFile = testbenchDirectory.resolve(
                DECIDER_PARSER_FILE.getFileName() + ".vhd");
        // E.g. Counter_testbench.vhd.
        final Path testbenchFile = testbenchDirectory.resolve(normalisedModuleName +
                "_testbench" + ".vhd");

        // The pattern file and the parser copy are recorded alongside the testbench file; the
        // entity is built here but its files are filled in below.
        final Set<Path> additionalFiles = new HashSet<Path>(2);
        additionalFiles.add(testPatternFile);
        additionalFiles.add(deciderParserFile);
        final VhdlTestbench testbench = new VhdlTestbench(testbenchFile, additionalFiles);

        // Copy decider parser library into a testbench directory.
        try(final BufferedReader deciderParserReader =
                                        Files.newBufferedReader(DECIDER_PARSER_FILE,
                                                        Charset.defaultCharset());
            final BufferedWriter deciderParserWriter =
                                        Files.newBufferedWriter(deciderParserFile,
                                                        Charset.defaultCharset(),
                                                        StandardOpenOption.CREATE,
                                                        StandardOpenOption.TRUNCATE_EXISTING);) {
            // Only the value-length placeholder is replaced in the parser library; every line is
            // rewritten with the platform line separator.
            String readerLine = deciderParserReader.readLine();

            while (readerLine != null) {
                readerLine = readerLine.replace(MAX_VALUE_LENGTH_PLACEHOLDER,
                        String.valueOf(maxValueLength));

                deciderParserWriter.write(readerLine);
                deciderParserWriter.newLine();

                readerLine = deciderParserReader.readLine();
            }
        } catch (IOException exception) {
            // The IOException appears only in the message text and is not chained as the cause.
            throw new RetrascopeRuntimeException(
                    "The exception occurred while copying decider parser library: " + exception);
        }

        // The default open options create the testbench file or truncate an existing one.
        try(final BufferedReader templateReader = Files.newBufferedReader(
                                                    TESTBENCH_PATTERN_FILE,
                                                    Charset.defaultCharset());
            final BufferedWriter testbenchWriter = Files.newBufferedWriter(
                                                    testbench.getTestbenchFile(),
                                                    Charset.defaultCharset());) {
            String templateLine = templateReader.readLine();
            String testbenchLine;
            String tabulation;
            // Holds inputs and outputs keyed by name; being a HashMap, its iteration order (used
            // for declarations and the port map) need not match the interface order.
            final Map<String, VhdlSignal> signalMapping = mapExternalSignals(externalSignals);

            // The testbench template is processed line by line. Simple placeholders are
            // replaced in place. A line containing a declaration or assignment placeholder
            // is expanded into several lines that keep the line's leading tabulation;
            // any other line is copied into the target file as is.
            while (templateLine != null) {
                // Simple placeholders are replaced first, so text substituted here is already in
                // place when a list placeholder is detected below; the list placeholders are
                // tested in this fixed order and only the first match is expanded.
                testbenchLine = templateLine.replace(MODULE_NAME_PLACEHOLDER, normalisedModuleName)
                        .replace(TEST_FILE_NAME_PLACEHOLDER, testPatternFile.getFileName().toString())
                        .replace(CLOCK_PERIOD_UNIT_PLACEHOLDER, DEFAULT_CLOCK_PERIOD_UNIT)
                        .replace(CLOCK_PERIOD_VALUE_PLACEHOLDER, DEFAULT_CLOCK_PERIOD_VALUE)
                        .replace(MAX_LINE_LENGTH_PLACEHOLDER, String.valueOf(maxLineLength))
                        .replace(MAX_VALUE_LENGTH_PLACEHOLDER, String.valueOf(maxValueLength));

                if (testbenchLine.contains(PORT_DECLARATION_PLACEHOLDER)) {
                    // The text before the placeholder becomes the indentation of every generated
                    // line; anything after the placeholder on that line is dropped. For "
                    // %PORT_DECLARATION%" the tabulation is four spaces.
                    tabulation = testbenchLine.substring(0,
                            testbenchLine.indexOf(PORT_DECLARATION_PLACEHOLDER));

                    for (final String portDeclaration : buildPortDeclaration(
                                                                tabulation, externalSignals)) {
                        testbenchWriter.append(portDeclaration);
                        testbenchWriter.newLine();
                    }
                } else if (testbenchLine.contains(SIGNAL_DECLARATION_PLACEHOLDER)) {
                    tabulation = testbenchLine.substring(0,
                            testbenchLine.indexOf(SIGNAL_DECLARATION_PLACEHOLDER));

                    for (final String signalDeclaration : buildSignalDeclaration(
                                                tabulation, signalMapping.values())) {
                        testbenchWriter.append(signalDeclaration);
                        testbenchWriter.newLine();
                    }
                } else if (testbenchLine.contains(BUFFER_VARIABLE_DECLARATION_PLACEHOLDER)) {
                    tabulation = testbenchLine.substring(0,
                            testbenchLine.indexOf(BUFFER_VARIABLE_DECLARATION_PLACEHOLDER));

                    for (final String signalDeclaration : buildBufferVariableDeclaration(
                                                    tabulation, signalMapping.values())) {
                        testbenchWriter.append(signalDeclaration);
                        testbenchWriter.newLine();
                    }
                } else if (testbenchLine.contains(PORT_MAP_DECLARATION_PLACEHOLDER)) {
                    tabulation = testbenchLine.substring(0,
                            testbenchLine.indexOf(PORT_MAP_DECLARATION_PLACEHOLDER));

                    for (final String signalDeclaration : buildPortMapDeclaration(
                                                                tabulation, signalMapping)) {
                        testbenchWriter.append(signalDeclaration);
                        testbenchWriter.newLine();
                    }
                } else if (testbenchLine.contains(SIGNAL_ASSIGNMENT_PLACEHOLDER)) {
                    tabulation = testbenchLine.substring(0,
                            testbenchLine.indexOf(SIGNAL_ASSIGNMENT_PLACEHOLDER));

                    // Only inputs get assignment lines, in interface order; outputs are declared
                    // and mapped but never driven here.
                    for (final String inputSignalName : inputSignalNames) {
                        testbenchWriter.append(buildSignalAssignment(tabulation,
                                signalMapping.get(inputSignalName)));
                        testbenchWriter.newLine();
                    }
                } else if (testbenchLine.contains(BUFFER_VARIABLE_ASSIGNMENT_PLACEHOLDER)) {
                    tabulation = testbenchLine.substring(0,
                            testbenchLine.indexOf(BUFFER_VARIABLE_ASSIGNMENT_PLACEHOLDER));

                    // Same input order as the signal assignments, so each buffer is filled from
                    // the parsed line before the signal is assigned from it, provided the template
                    // places these placeholders in that order.
                    for (final String inputSignalName : inputSignalNames) {
                        testbenchWriter.append(buildBufferVariableAssignment(tabulation,
                                signalMapping.get(inputSignalName)));
                        testbenchWriter.newLine();
                    }
                } else {
                    testbenchWriter.append(testbenchLine);
                    testbenchWriter.newLine();
                }

                templateLine = templateReader.readLine();
            }

            testbenchWriter.flush();
        } catch (IOException e) {
            throw new RetrascopeRuntimeException(
                "The exception has occurred while processing testbench file", e);
        }

        return testbench;
    }

    /**
     * Lists every input, then every output, as port lines. Before each new line a semicolon is
     * appended to the previous one, so all but the last end with ";". Ports a, b, y give "a: in
     * std_logic;", "b: in integer;", "y: out bit". An empty interface gives an empty list.
     */
    private List<String> buildPortDeclaration(String tabulation, CfgSignalInterface externalSignals) {
        final List<String> portDeclaration = new ArrayList<String>();
        int lastIndex;

        for (final NodeVariable input : externalSignals.getInputs()) {
            if (!portDeclaration.isEmpty()) {
                lastIndex = portDeclaration.size() - 1;
                portDeclaration.set(lastIndex, portDeclaration.get(lastIndex) + ";");
            }

            portDeclaration.add(PORT_DECLARATION.replaceAll(TABULATION_PLACEHOLDER, tabulation)
                    .replaceAll(PORT_NAME_PLACEHOLDER, input.getName())
                    .replaceAll(PORT_KIND_PLACEHOLDER, INPUT_PORT_KIND)
                    .replaceAll(PORT_TYPE_PLACEHOLDER, mapDataType(input)));
        }

        for (final NodeVariable output : externalSignals.getOutputs()) {
            if (!portDeclaration.isEmpty()) {
                lastIndex = portDeclaration.size() - 1;
                portDeclaration.set(lastIndex, portDeclaration.get(lastIndex) + ";");
            }

            portDeclaration.add(PORT_DECLARATION.replaceAll(TABULATION_PLACEHOLDER, tabulation)
                    .replaceAll(PORT_NAME_PLACEHOLDER, output.getName())
                    .replaceAll(PORT_KIND_PLACEHOLDER, OUTPUT_PORT_KIND)
                    .replaceAll(PORT_TYPE_PLACEHOLDER, mapDataType(output)));
        }

        return portDeclaration;
    }

    /**
     * One terminated signal declaration per mapped signal, in the map's iteration order.
     */
    private List<String> buildSignalDeclaration(String tabulation, Collection<VhdlSignal> signals) {
        final List<String> signalDeclaration = new ArrayList<String>();

        for (final VhdlSignal signal : signals) {
            signalDeclaration.add(SIGNAL_DECLARATION.replaceAll(TABULATION_PLACEHOLDER, tabulation)
                    .replaceAll(SIGNAL_NAME_PLACEHOLDER, signal.name)
                    .replaceAll(SIGNAL_TYPE_PLACEHOLDER, signal.type));
        }

        return signalDeclaration;
    }

    /**
     * Declares a buffer for every mapped signal, outputs included, although only inputs are
     * assigned through buffers.
     */
    private List<String> buildBufferVariableDeclaration(String tabulation,
                                                    Collection<VhdlSignal> signals) {
        final List<String> signalDeclaration = new ArrayList<String>();

        for (final VhdlSignal signal : signals) {
            signalDeclaration.add(BUFFER_VARIABLE_DECLARATION
                    .replaceAll(TABULATION_PLACEHOLDER, tabulation)
                    .replaceAll(SIGNAL_NAME_PLACEHOLDER, signal.name)
                    .replaceAll(SIGNAL_TYPE_PLACEHOLDER, signal.type));
        }

        return signalDeclaration;
    }

    /**
     * Joins the entries with commas, the last having none; port and signal names coincide because
     * mapExternalSignals uses the variable name for both.
     */
    private List<String> buildPortMapDeclaration(String tabulation, Map<String, VhdlSignal> portMap) {
        final List<String> portMapDeclaration = new ArrayList<String>();

        for (final Map.Entry<String, VhdlSignal> mapping : portMap.entrySet()) {
            if (!portMapDeclaration.isEmpty()) {
                final int lastIndex = portMapDeclaration.size() - 1;
                portMapDeclaration.set(lastIndex, portMapDeclaration.get(lastIndex) + ",");
            }

            portMapDeclaration.add(PORT_MAP_DECLARATION
                    .replaceAll(TABULATION_PLACEHOLDER, tabulation)
                    .replaceAll(PORT_NAME_PLACEHOLDER, mapping.getKey())
                    .replaceAll(SIGNAL_NAME_PLACEHOLDER, mapping.getValue().name));
        }

        return portMapDeclaration;
    }

    /**
     * Resolves the VHDL type text in three steps: an HDL_TYPE_STR meta-info string on the
     * variable's user data is returned verbatim; otherwise DATA_TYPES_MAP is consulted; otherwise
     * a bit vector of width n becomes std_logic_vector (0 to n-1), e.g. width 8 gives "(0 to 7)".
     * Any other type throws IllegalArgumentException.
     */
    private String mapDataType (NodeVariable variable) {
        final VariableData variableData = (VariableData) variable.getUserData();

        if (variableData != null) {
            final String vhdlDataType = variableData.getMetaInfo(
                                MetaInfoType.HDL_TYPE_STR.name());

            if (vhdlDataType != null) {
                return vhdlDataType;
            }
        }

        final DataType dataType = variable.getDataType();

        if (DATA_TYPES_MAP.containsKey(dataType)) {
            return DATA_TYPES_MAP.get(dataType);
        } else if (dataType.getTypeId().equals(DataTypeId.BIT_VECTOR)) {
            return STD_LOGIC_VECTOR_PATTERN
                    .replaceAll(UPPER_BOUND_PLACEHOLDER, String.valueOf(dataType.getSize() - 1))
                    .replaceAll(LOWER_BOUND_PLACEHOLDER, "0");
        }

        throw new IllegalArgumentException("Unsupported data type: " + dataType);
    }

    /**
     * Keyed by variable name; because put replaces, an output named like an input overwrites that
     * input's entry.
     */
    private Map<String, VhdlSignal> mapExternalSignals(CfgSignalInterface externalSignals) {
        final Collection<NodeVariable> inputSignals = externalSignals.getInputs();
        final Collection<NodeVariable> outputSignals = externalSignals.getOutputs();
        final Map<String, VhdlSignal> mapping =
                new HashMap<String, VhdlSignal>(inputSignals.size() + outputSignals.size());

        for (final NodeVariable input : inputSignals) {
            mapping.put(input.getName(), new VhdlSignal(input.getName(), mapDataType(input)));
        }

        for (final NodeVariable output : outputSignals) {
            mapping.put(output.getName(), new VhdlSignal(output.getName(), mapDataType(output)));
        }

        return mapping;
    }

    /**
     * Takes the type text up to the first space or "(" as the lookup key: "std_logic_vector (0 to
     * 7)" and "std_logic_vector(7 downto 0)" both give "std_logic_vector". An unknown key throws
     * RetrascopeRuntimeException, which is not an IOException and so leaves start with the
     * testbench file partly written.
     */
    private String buildBufferVariableAssignment(String tabulation, VhdlSignal signal) {
        String assignment = BUFFER_VARIABLE_ASSIGNMENT.replaceAll(TABULATION_PLACEHOLDER, tabulation)
                        .replaceAll(SIGNAL_NAME_PLACEHOLDER, signal.name);
        final String signalCoreType = signal.type.split(" |\\(")[0];

        if (CONVERSION_FUNCTIONS_MAP.containsKey(signalCoreType)) {
            assignment = assignment.replace(CONVERSION_FUNCTION_PLACEHOLDER,
                            CONVERSION_FUNCTIONS_MAP.get(signalCoreType));
        } else {
            throw new RetrascopeRuntimeException(
                    "Unsupported signal type: " + signal.type);
        }

        return assignment;
    }

    /**
     * Builds the line that copies an input's buffer variable into its signal.
     */
    private String buildSignalAssignment(String tabulation, VhdlSignal signal) {
        return SIGNAL_ASSIGNMENT.replaceAll(TABULATION_PLACEHOLDER, tabulation)
                        .replaceAll(SIGNAL_NAME_PLACEHOLDER, signal.name);
    }

    /**
     * Name and VHDL type text of one interface signal, as produced by mapDataType; both fields are
     * set once in the constructor.
     */
    private class VhdlSignal {
        public final String name;
        public final String type;

        public VhdlSignal(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * This method checks whether an entity name is represented by FQN
     * and retrieves a canonical name in this case.
     *
     * @param moduleName is a module name that has to be checked
     *
     * @return a canonical name for an entity
     */
    private String normaliseModuleName(String moduleName) {
        InvariantChecks.checkNotNull(moduleName);

        // A name without dots yields one element and is returned unchanged, parentheses included,
        // so "counter(rtl)" stays as it is.
        final String[] splittedName = moduleName.split("\\.");

        if (splittedName.length == 1) {
            return moduleName;
        }

        // Keeps the last dotted segment and removes everything from its first "(" to its last ")",
        // so "work.counter(rtl)" gives "counter".
        return splittedName[splittedName.length - 1].replaceAll("\\(.*\\)", "");
    }
}
