/*
 * Builds a control-flow model from a Zamia instance-graph structure. Each process becomes a
 * Process whose CFG nodes are added to the top-level Module. Each instantiation becomes a child
 * Module, built by its own visitor and bound to its port actuals, and nested structures are walked
 * recursively. Sequential statements reach the visitX handlers through the inherited visitor; each
 * handler builds a fragment that addNodesToThis splices in just before the Sink of the shared node
 * list. That list and the current process are per-visitor state: visitProcess sets the process,
 * fills the list, moves it into the Process, then clears both.
 */
package ru.galrivex.retrascope.parser.vhdl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zamia.SourceLocation;
import org.zamia.ZamiaException;
import org.zamia.instgraph.IGConcurrentStatement;
import org.zamia.instgraph.IGContainer;
import org.zamia.instgraph.IGContainerItem;
import org.zamia.instgraph.IGDefaultSequentialStatementVisitor;
import org.zamia.instgraph.IGInstantiation;
import org.zamia.instgraph.IGItem;
import org.zamia.instgraph.IGManager;
import org.zamia.instgraph.IGMapping;
import org.zamia.instgraph.IGModule;
import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationAttribute;
import org.zamia.instgraph.IGProcess;
import org.zamia.instgraph.IGRange;
import org.zamia.instgraph.IGSequenceOfStatements;
import org.zamia.instgraph.IGSequentialAssert;
import org.zamia.instgraph.IGSequentialAssignment;
import org.zamia.instgraph.IGSequentialExit;
import org.zamia.instgraph.IGSequentialIf;
import org.zamia.instgraph.IGSequentialLoop;
import org.zamia.instgraph.IGSequentialNext;
import org.zamia.instgraph.IGSequentialProcedureCall;
import org.zamia.instgraph.IGSequentialReport;
import org.zamia.instgraph.IGSequentialReturn;
import org.zamia.instgraph.IGSequentialStatement;
import org.zamia.instgraph.IGSequentialWait;
import org.zamia.instgraph.IGStaticValue;
import org.zamia.instgraph.IGStructure;
import org.zamia.instgraph.IGType;
import org.zamia.instgraph.IGTypeStatic;
import org.zamia.instgraph.interpreter.IGInterpreterRuntimeEnv;
import org.zamia.util.PathName;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.model.basis.MetaInfoType;
import ru.galrivex.retrascope.model.basis.MetaInfoValue;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.basis.VariableData;
import ru.galrivex.retrascope.model.basis.VariableDeclaration;
import ru.galrivex.retrascope.model.basis.VariableType;
import ru.galrivex.retrascope.model.cfg.BasicBlock;
import ru.galrivex.retrascope.model.cfg.Case;
import ru.galrivex.retrascope.model.cfg.CfgModelNode;
import ru.galrivex.retrascope.model.cfg.CfgNode;
import ru.galrivex.retrascope.model.cfg.CfgNodeType;
import ru.galrivex.retrascope.model.cfg.CfgUtils;
import ru.galrivex.retrascope.model.cfg.Merge;
import ru.galrivex.retrascope.model.cfg.Module;
import ru.galrivex.retrascope.model.cfg.Process;
import ru.galrivex.retrascope.model.cfg.Sink;
import ru.galrivex.retrascope.model.cfg.Source;
import ru.galrivex.retrascope.model.cfg.Switch;
import ru.galrivex.retrascope.model.cfg.Wait;

/**
 * One instance holds the graph of one statement sequence at a time; branch and loop bodies and
 * instantiated modules are each built by a separate instance.
 */
final class IgStructureCfgVisitor extends IGDefaultSequentialStatementVisitor {

  /**
   * Used only to look up the module behind an instantiation's signature.
   */
  private final IGManager manager;
  /**
   * Needed to compute static types when an object has no explicit initial value.
   */
  private final IGInterpreterRuntimeEnv runtimeEnv;
  /**
   * Receives structure-level declarations, every built process and every instantiated child
   * module.
   */
  private final Module topLevel;

  /**
   * The graph under construction; once seeded it holds a Source and a Sink, and new fragments are
   * always inserted in front of that Sink.
   */
  private final List<CfgNode> nodes;
  /**
   * Null outside visitProcess unless a parent visitor passed its own in; visitAssert declares its
   * flag variable on it.
   */
  private Process process;

  /**
   * getSeverity folds these four into two: NOTE and WARNING become WARNING, ERROR and FAILURE
   * become ERROR.
   */
  private static final String SEVERITY_NOTE = "NOTE";
  private static final String SEVERITY_WARN = "WARNING";
  private static final String SEVERITY_ERROR = "ERROR";
  private static final String SEVERITY_FAIL = "FAILURE";

  public IgStructureCfgVisitor(
      final IGManager manager,
      final IGInterpreterRuntimeEnv runtimeEnv,
      final Module module) {
    super(new IgOperationCfgVisitor());
    // Only the module is checked; a null manager or runtime environment fails later, when an
    // instantiation or an object without an initial value is met.
    InvariantChecks.checkNotNull(module);
    this.manager = manager;
    this.runtimeEnv = runtimeEnv;
    topLevel = module;
    nodes = new ArrayList<>();
  }

  public Module getTopLevelModule() {
    return topLevel;
  }

  private List<CfgNode> getNodes() {
    return nodes;
  }

  private Process getProcess() {
    return process;
  }

  private void setProcess(final Process process) {
    this.process = process;
  }

  public void visit(final IGStructure igStructure, final PathName pathName) {
    // Declarations are collected first but declared on the module only after all statements are
    // visited, so processes are added before the structure's own variables.
    final Map<NodeVariable, VariableDeclaration> declarations = getDeclarations(igStructure.getContainer());

    // Statements that are neither instantiations, processes nor structures are skipped without
    // error.
    for (int i = 0; i < igStructure.getNumStatements(); ++i) {
      final IGConcurrentStatement stmt = igStructure.getStatement(i);
      if (stmt instanceof IGInstantiation) {
        visitInstantiation((IGInstantiation) stmt, pathName);
      } else if (stmt instanceof IGProcess) {
        visitProcess((IGProcess) stmt);
      } else if (stmt instanceof IGStructure) {
        // A nested structure reuses this visitor and path, so its processes and declarations land
        // in the same top-level module.
        visit((IGStructure) stmt, pathName);
      }
    }

    getTopLevelModule().declareVariables(declarations);
  }

  private void visitProcess(final IGProcess igProcess) {
    final Process newProcess = new Process();
    // Must be set before the body is visited, since assert handling declares a flag variable on
    // the current process.
    setProcess(newProcess);

    final Map<NodeVariable, VariableDeclaration> declarations = getDeclarations(igProcess.getContainer());
    newProcess.declareVariables(declarations);

    final EventList sensList = EventListFactory.getProcessEventList(igProcess);
    newProcess.setSensitivityList(sensList);

    final IGSequenceOfStatements sos = igProcess.getSequenceOfStatements();
    // The inherited dispatch calls the visitX handlers below, each of which appends to the shared
    // node list.
    this.visit(sos);

    // Copied because the shared list is cleared below and reused for the next process.
    final List<CfgNode> processNodes = new ArrayList<>(nodes);
    newProcess.addNodes(processNodes);
    // The graph's Source becomes the process's entry child.
    newProcess.addChild(CfgUtils.getSource(processNodes));

    getTopLevelModule().addChild(newProcess);
    nodes.clear();
    // Cleared so that a statement visited after this process cannot attach to it.
    setProcess(null);
  }

  private void visitInstantiation(final IGInstantiation instantiation, final PathName pathName) {
    final IGModule igModule = manager.findModule(instantiation.getSignature());
    // The child module is named by the compact form of the design unit id, and the instance label
    // is applied separately below.
    final String moduleName = igModule.getDUUID().toCompactString();
    final IgStructureCfgVisitor visitor = new IgStructureCfgVisitor(manager, runtimeEnv, new Module(moduleName));
    // A separate visitor keeps the child's processes and declarations out of this module.
    visitor.visit(igModule.getStructure(), pathName);
    final Module module = visitor.getTopLevelModule();

    // These container-level declarations come in addition to those the child visitor declared from
    // the structure's container.
    final Map<NodeVariable, VariableDeclaration> declarations = getDeclarations(igModule.getContainer());
    module.declareVariables(declarations);

    final Map<String, Node> bindings = getBindings(instantiation);
    final String instanceName = instantiation.getLabel();
    module.instantiate(instanceName, bindings);

    getTopLevelModule().addChild(module);
  }

  /**
   * Walks local items in order; constants are skipped, and every other object becomes a variable
   * with an initial value and a type invariant. The LinkedHashMap keeps declaration order.
   */
  Map<NodeVariable, VariableDeclaration> getDeclarations(final IGContainer igContainer) {
    final Map<NodeVariable, VariableDeclaration> map = new LinkedHashMap<>();
    for (int i = 0; i < igContainer.getNumLocalItems(); ++i) {
      final IGContainerItem item = igContainer.getLocalItem(i);
      if (item instanceof IGObject && !isConstant((IGObject) item)) {
        final NodeVariable variable = RangedVariableFactory.getObjectVariable((IGObject) item);
        final Node initValue = getInitialValue((IGObject) item);
        final Node invariant = VariableParamFactory.getInvariant(variable, ((IGObject) item).getType());
        map.put(variable, new VariableDeclaration(initValue, invariant));
      }
    }
    return map;
  }

  /**
   * An explicit initial value is converted directly; without one, a value from
   * IGStaticValue.generateZ for the object's computed static type is used.
   */
  private Node getInitialValue(final IGObject igObject) {
    final IGOperation igValue = igObject.getInitialValue();

    final Node initValue;

    if (igValue == null ) {
      try {
        final IGType type = igObject.getType();
        // The static type needs the runtime environment; a ZamiaException here is rethrown
        // unchecked.
        final IGTypeStatic staticType = type.computeStaticType(runtimeEnv, null, null);
        final SourceLocation sourceLocation = igObject.computeSourceLocation();
        final IGStaticValue leftValue = IGStaticValue.generateZ(staticType, sourceLocation);

        initValue = IgOperationCfgVisitor.getNode(leftValue);
      } catch (final ZamiaException e) {
        throw new RetrascopeRuntimeException(e);
      }
    } else {
      initValue = IgOperationCfgVisitor.getNode(igValue);
    }

    // A conversion that yields null is treated as an error instead of leaving the declaration
    // without a value.
    if (initValue == null) {
      throw new IllegalStateException("Can't calculate initial value of: " + igObject.toString());
    }

    return initValue;
  }

  private boolean isConstant(final IGObject item) {
    return item.getCat().equals(IGObject.IGObjectCat.CONSTANT);
  }

  /**
   * Maps each formal's id to the converted actual expression in mapping order; if two mappings
   * share a formal id, the later one replaces the earlier.
   */
  private Map<String, Node> getBindings(final IGInstantiation igInst) {
    final Map<String, Node> bindings = new LinkedHashMap<>();
    final int maxNum = igInst.getNumMappings();
    for (int i = 0; i < maxNum; ++i) {
      final IGMapping mapping = igInst.getMapping(i);

      final IGOperation formal = mapping.getFormal();
      final String varName = formal.getId();

      final Node expression = IgOperationCfgVisitor.getNode(mapping.getActual());
      bindings.put(varName, expression);
    }
    return bindings;
  }

  @Override
  public void visitWait(final IGSequentialWait igWait) {
    final IGOperation clause = igWait.getConditionClause();

    // A wait without a condition clause gets a Wait built from the event list alone.
    final Node condition = clause != null ? IgOperationCfgVisitor.getNode(clause) : null;

    final EventList list = EventListFactory.getEventList(igWait);
    final Wait waitNode = condition != null ? new Wait(list, condition) : new Wait(list);
    // Copied into a mutable ArrayList because addNodesToThis takes a general collection and can
    // remove from it.
    addNodesToThis(new ArrayList<CfgNode>(Collections.singletonList(waitNode)));
  }

  @Override
  public void visitReturn(final IGSequentialReturn igReturn) {
    // This and the other statement kinds that throw here stop the whole build with the statement's
    // readable text.
    throw new UnsupportedOperationException(igReturn.toHRString());
  }

  @Override
  public void visitReport(final IGSequentialReport igReport) {
    throw new UnsupportedOperationException(igReport.toHRString());
  }

  @Override
  public void visitCall(final IGSequentialProcedureCall igCall) {
    throw new UnsupportedOperationException(igCall.toHRString());
  }

  @Override
  public void visitNext(final IGSequentialNext igNext) {
    throw new UnsupportedOperationException(igNext.toHRString());
  }

  /**
   * The loop's children are read by fixed position: 0 is the range, 1 the counter, 4 the body. The
   * graph built is Source, then counter := left, then the entry merge, then the range switch. The
   * true case runs the body, then counter + 1 (counter - 1 for downto), then returns to the entry
   * merge. The false case goes through a final merge to the Sink.
   */
  @Override
  public void visitLoop(final IGSequentialLoop igLoop) {
    final IGRange loopRange = (IGRange) igLoop.getChild(0);
    final IGItem loopCounter = igLoop.getChild(1);
    final IGSequenceOfStatements loopBody = (IGSequenceOfStatements) igLoop.getChild(4);

    // The counter is expected to be an IGObject; a different child type fails with
    // ClassCastException.
    final NodeVariable rangeVariable = IgOperationCfgVisitor.getVariable((IGObject)loopCounter);
    final Node left = IgOperationCfgVisitor.getNode(loopRange.getLeft());
    final Node right = IgOperationCfgVisitor.getNode(loopRange.getRight());
    final Node ascending = IgOperationCfgVisitor.getNode(loopRange.getAscending());
    // Only a converted value equal to constant true counts as ascending; anything else builds a
    // downto loop.
    final boolean isAscending = ascending.equals(NodeValue.newBoolean(true));
    // For example, for i in 0 to 7 gives i >= 0 and i <= 7, while 7 downto 0 gives i <= 7 and i >=
    // 0.
    final Node range = createRange(rangeVariable, left, right, isAscending);
    final List<CfgNode> loopCfg = new ArrayList<>();

    final Source loopCfgSrc = new Source();
    final Sink loopCfgSink = new Sink();

    // The Source and Sink are listed first so that CfgUtils and addNodesToThis can find them in
    // the fragment.
    loopCfg.add(loopCfgSrc);
    loopCfg.add(loopCfgSink);

    final BasicBlock initBlock = new BasicBlock(rangeVariable, left);
    initBlock.addMetaInfo(MetaInfoType.LOOP_NODE, MetaInfoValue.LOOP_INIT);
    loopCfgSrc.addChild(initBlock);

    final Merge merge = new Merge();
    merge.addMetaInfo(MetaInfoType.LOOP_NODE, MetaInfoValue.LOOP_ENTRY);
    initBlock.addChild(merge);

    final Switch switchBlock = new Switch(range);
    switchBlock.addMetaInfo(MetaInfoType.LOOP_NODE, MetaInfoValue.LOOP_COND);
    final Case trueCase = new Case(NodeValue.newBoolean(true));
    switchBlock.addChild(trueCase);
    switchBlock.addParent(merge);

    // The body is built by a separate visitor and then hung under the true case.
    final List<CfgNode> subGraph = getSubGraph(loopBody);
    CfgUtils.addAsSource(subGraph, trueCase);

    // Checked only after the body is built, so an unsupported counter type is reported only when
    // the body itself converts without error.
    checkRangeParam(rangeVariable);
    final StandardOperation addOp = isAscending ? StandardOperation.ADD : StandardOperation.SUB;
    final NodeValue one = NodeValue.newInteger(1);
    // The step is always one: i + 1 ascending or i - 1 descending.
    final NodeOperation incrementExpression = new NodeOperation(addOp, rangeVariable, one);
    final BasicBlock incrementBlock = new BasicBlock(rangeVariable, incrementExpression);
    incrementBlock.addMetaInfo(MetaInfoType.LOOP_NODE, MetaInfoValue.LOOP_INC);

    final Merge afterIncrement = new Merge();
    afterIncrement.addMetaInfo(MetaInfoType.LOOP_NODE, MetaInfoValue.LOOP_FIN);
    afterIncrement.addParent(incrementBlock);

    // The body's exit flows into the increment block, and afterIncrement then closes the back edge
    // to the entry merge.
    CfgUtils.addAsSink(subGraph, incrementBlock);
    afterIncrement.addChild(merge);


    final Case falseCase = new Case(NodeValue.newBoolean(false));
    switchBlock.addChild(falseCase);
    final Merge finalMerge = new Merge();
    // The only way out of the loop is the false case, through finalMerge, to the fragment's Sink.
    falseCase.addChild(finalMerge);
    finalMerge.addChild(loopCfgSink);
    loopCfg.add(finalMerge);
    loopCfg.add(falseCase);
    loopCfg.add(afterIncrement);
    loopCfg.add(switchBlock);
    loopCfg.add(merge);
    loopCfg.add(initBlock);

    // Body nodes are added last, after their source and sink were rewired to the loop's cases and
    // increment.
    loopCfg.addAll(subGraph);

    addNodesToThis(loopCfg);
  }

  private void checkRangeParam(final NodeVariable rangeVariable) {
    // Only LOGIC_INTEGER counters are accepted, which matches the integer step built above.
    if (!rangeVariable.isType(DataTypeId.LOGIC_INTEGER)) {
      throw new UnsupportedOperationException("Unsupported loop counter type: " +
          rangeVariable.getDataType() + ".");
    }
  }

  /**
   * Two shapes are built. If the condition's operands hold an attribute such as an event, the
   * switch is on an Event and only the then branch is built as its true case. Otherwise it is a
   * boolean switch with a true and a false case, and an empty branch leads straight to the merge.
   */
  @Override
  public void visitIf(final IGSequentialIf igIf) {
    final List<CfgNode> ifCfg = new ArrayList<>();
    final Source source = new Source();
    final Sink sink = new Sink();
    ifCfg.add(source);
    ifCfg.add(sink);
    final Merge merge = new Merge();

    final IGOperation ifCondition = igIf.getCond();
    final IGSequenceOfStatements elseSos = igIf.getElseSOS();
    final IGSequenceOfStatements thenSos = igIf.getThenSOS();

    final Switch switchBlock;
    if (hasEvents(ifCondition)) {
      switchBlock = createEventCondition(ifCondition);
      processThenBranch(ifCfg, switchBlock, merge, thenSos);
    } else {
      final Node condition = IgOperationCfgVisitor.getNode(ifCondition);
      switchBlock = new Switch(condition);
      if (isEmpty(thenSos)) {
        final Case trueCase = new Case(NodeValue.newBoolean(true));
        switchBlock.addChild(trueCase);
        trueCase.addChild(merge);
        ifCfg.add(trueCase);
      } else {
        processThenBranch(ifCfg, switchBlock, merge, thenSos);
      }
      processElseBranch(ifCfg, switchBlock, merge, elseSos);
    }

    // Source to switch and merge to Sink close the fragment so addNodesToThis can splice it in.
    source.addChild(switchBlock);
    merge.addChild(sink);

    ifCfg.add(switchBlock);

    addNodesToThis(ifCfg);
  }

  /**
   * Only the direct operands are checked; for clk'event and clk = '1' the first operand is the
   * attribute, so this returns true.
   */
  private static boolean hasEvents(final IGOperation ifCondition) {
    for (int i = 0; i < ifCondition.getNumOperands(); ++i) {
      final IGOperation operand = ifCondition.getOperand(i);
      if (operand instanceof IGOperationAttribute) {
        return true;
      }
    }
    return false;
  }

  private boolean isEmpty(final IGSequenceOfStatements sos) {
    return sos == null || sos.getNumStatements() == 0;
  }

  /**
   * Expects exactly two operands: an attribute giving the event variable, and an EQ expression
   * comparing that variable with a constant.
   */
  private Switch createEventCondition(final IGOperation ifCondition) {
    RangedVariable eventVariable = null;
    NodeOperation expression = null;
    final int opNum = ifCondition.getNumOperands();
    if (opNum != 2) throw new UnsupportedOperationException(ifCondition.toHRString());

    for (int i = 0; i < opNum; ++i) {
      final IGOperation operand = ifCondition.getOperand(i);
      if (operand instanceof IGOperationAttribute) {
        final Event eventData = (Event)IgOperationCfgVisitor.getData(operand);
        eventVariable = eventData.getRangedVariable();
      } else {
        expression = (NodeOperation) IgOperationCfgVisitor.getNode(operand);
      }
    }

    // ANY_EDGE remains only if the EQ expression has no operands; otherwise each loop pass
    // overwrites it.
    EventType type = EventType.ANY_EDGE;
    // This check runs only with Java assertions enabled.
    assert expression != null : "Failed to extract event expression: " + ifCondition.toHRString();
    final Enum<?> opId = expression.getOperationId();
    if (opId != StandardOperation.EQ)
      throw new UnsupportedOperationException(ifCondition.toHRString());

    final int opCount = expression.getOperandCount();
    // The type is the one returned for the last operand; for clk = '1' the variable gives null and
    // then '1' gives POSITIVE_EDGE.
    for (int i = 0; i < opCount; ++i) {
      final Node operand = expression.getOperand(i);
      type = getEventType(ifCondition, eventVariable, operand);
    }
    return new Switch(new Event(eventVariable, type));
  }

  /**
   * A constant equal to the one-bit vector FALSE means a falling edge and TRUE a rising edge, and
   * any other constant gives null. A non-constant operand must be the event variable itself or the
   * statement is rejected.
   */
  private EventType getEventType(
      final IGOperation ifCondition,
      final RangedVariable eventVariable,
      final Node operand) {

    EventType type = null;

    if (operand instanceof NodeValue) {
      if (equalsToBitVector(operand, BitVector.FALSE)) {
        type = EventType.NEGATIVE_EDGE;
      } else if (equalsToBitVector(operand, BitVector.TRUE)) {
        type = EventType.POSITIVE_EDGE;
      }
    } else if (!equalParams(eventVariable, operand)) {
      throw new UnsupportedOperationException(ifCondition.toHRString());
    }

    return type;
  }

  /**
   * True only when the operand is a variable equal to the one inside the ranged variable.
   */
  private static boolean equalParams(RangedVariable rangedVariable, Node operand) {
    final NodeVariable variable = rangedVariable.getVariable();
    return operand instanceof NodeVariable && operand.equals(variable);
  }

  private static boolean equalsToBitVector(
      final Node operand,
      final BitVector bitVector) {
    // The type test comes first, so a constant of another type is never compared with the bit
    // vector.
    return ExprUtils.isType(DataTypeId.BIT_VECTOR, operand) &&
        operand.equals(NodeValue.newBitVector(bitVector));
  }

  @Override
  public void visitExit(final IGSequentialExit igExit) {
    throw new UnsupportedOperationException(igExit.toHRString());
  }

  /**
   * Each assert gets a one-bit register flag declared on the current process, so asserts are only
   * expected inside a process. The graph built so far is moved behind a guard switch. It runs
   * while the flag is '0' or has no value yet; otherwise control skips it to the merge before the
   * Sink. The assert itself then becomes a switch on its condition, where the false case sets the
   * flag to '1'.
   */
  @Override
  public void visitAssert(final IGSequentialAssert igAssert) {
    final IGOperation assertOp = igAssert.getOp();
    // The name combines the folded severity and the condition's readable text, so two asserts with
    // the same condition and folded severity share one flag.
    final String name = getErrorVariableName(igAssert);
    final NodeVariable variable = new NodeVariable(name, DataType.BIT_VECTOR(1));
    final VariableData data = new VariableData(VariableType.REG);
    data.addMetaInfo(MetaInfoType.HDL_TYPE_STR, "BIT");

    variable.setUserData(data);
    getProcess().declareVariable(variable);

    // Seeding guarantees a Source and a Sink exist even when the assert is the first statement.
    seedGraph();
    final List<CfgNode> processNodes = getNodes();
    Source src = CfgUtils.getSource(processNodes);
    Sink sink = CfgUtils.getSink(processNodes);
    // The Sink must have exactly one parent; that parent now feeds the guard merge instead.
    final CfgModelNode tail = sink.getOnlyParent();
    sink.removeParent(tail);
    final Merge guardMerge = new Merge();
    tail.addChild(guardMerge);
    guardMerge.addChild(sink);
    final CfgModelNode srcChild = src.getOnlyChild();
    src.removeChild(srcChild);

    final NodeValue trueValue = NodeValue.newBoolean(true);
    final NodeValue falseValue = NodeValue.newBoolean(false);
    // Fixed while building, from whether the flag variable holds a value at this point.
    final NodeValue nonInit = variable.getData().hasValue() ? falseValue : trueValue;
    final NodeValue clearedFlag = NodeValue.newBitVector(BitVector.FALSE);

    final NodeOperation errorFalse = new NodeOperation(StandardOperation.EQ, variable, clearedFlag);
    // The guard is flag = '0' or nonInit, so once the flag holds '1' the earlier statements are
    // skipped.
    final Switch errorSwitch = new Switch(ExprUtils.getDisjunction(errorFalse, nonInit));
    src.addChild(errorSwitch);
    final Case errorTrueCase = new Case(NodeValue.newBoolean(true));
    errorSwitch.addChild(errorTrueCase);
    errorTrueCase.addChild(srcChild);
    final Case errorFalseCase = new Case(NodeValue.newBoolean(false));
    errorSwitch.addChild(errorFalseCase);
    errorFalseCase.addChild(guardMerge);

    // Added to the process list so later splices and lookups see the guard nodes.
    processNodes.add(errorSwitch);
    processNodes.add(errorTrueCase);
    processNodes.add(errorFalseCase);
    processNodes.add(guardMerge);

    final List<CfgNode> assertCfg = new ArrayList<>();
    final Source asSrc = new Source();
    final Sink asSink = new Sink();
    assertCfg.add(asSrc);
    assertCfg.add(asSink);

    final Node opExpr = IgOperationCfgVisitor.getNode(assertOp);
    final Switch opSwitch = new Switch(opExpr);
    final Case falseCase = new Case(NodeValue.newBoolean(false));
    final BasicBlock errorBlock = new BasicBlock(variable, NodeValue.newBitVector(BitVector.TRUE));
    falseCase.addChild(errorBlock);
    final Case trueCase = new Case(NodeValue.newBoolean(true));

    asSrc.addChild(opSwitch);
    opSwitch.addChild(falseCase);
    opSwitch.addChild(trueCase);
    final Merge asMerge = new Merge();
    trueCase.addChild(asMerge);
    errorBlock.addChild(asMerge);
    asMerge.addChild(asSink);

    assertCfg.add(opSwitch);
    assertCfg.add(falseCase);
    assertCfg.add(trueCase);
    assertCfg.add(errorBlock);
    assertCfg.add(asMerge);

    // The Sink's parent is now guardMerge, so the assert check is spliced after the guarded region
    // and runs on both guard paths.
    addNodesToThis(assertCfg);
  }

  private String getErrorVariableName(final IGSequentialAssert igAssert) {
    final IGOperation assertOp = igAssert.getOp();
    return "NEW_VAR_" + getSeverity(igAssert) + '_' + assertOp.toHRString();
  }

  /**
   * Any severity outside the four known names throws IllegalArgumentException.
   */
  private String getSeverity(final IGSequentialAssert igAssert) {
    final String sevString = igAssert.getSeverity().toHRString();
    final String varSeverity;
    if (SEVERITY_NOTE.equalsIgnoreCase(sevString)) {
      varSeverity = SEVERITY_WARN;
    } else if (SEVERITY_WARN.equalsIgnoreCase(sevString)) {
      varSeverity = SEVERITY_WARN;
    } else if (SEVERITY_ERROR.equalsIgnoreCase(sevString)) {
      varSeverity = SEVERITY_ERROR;
    } else if (SEVERITY_FAIL.equalsIgnoreCase(sevString)) {
      varSeverity = SEVERITY_ERROR;
    } else {
      throw new IllegalArgumentException("Severity level: " + sevString + '.');
    }
    return varSeverity;
  }

  @Override
  public void visitAssignment(final IGSequentialAssignment igAssignment) {
    final IGOperation target = igAssignment.getTarget();
    final VariableType targetType = VariableParamFactory.getVariableType(target);
    // The type is used only as this check; the block itself is built from the target's ranged
    // variable.
    if (targetType == null) {
      throw new IllegalStateException(String.format(
          "Can't extract variable type from: %s.", igAssignment.toHRString()));
    }

    final IGOperation value = igAssignment.getValue();
    final Node valueExpr = IgOperationCfgVisitor.getNode(value);

    // A signal target makes the block concurrent, which lets addNodesToThis fold consecutive
    // signal assignments into one block.
    final CfgModelNode node = getBasicBlock(target, valueExpr);

    addNodesToThis(new ArrayList<CfgNode>(Collections.singletonList((CfgNode) node)));
  }

  private BasicBlock getBasicBlock(final IGOperation target, final Node valueExpr) {
    final RangedVariable rangedVariable = RangedVariableFactory.getRangedVariable(target);

    final Assignment assignment = new Assignment(rangedVariable, valueExpr);
    final boolean isConcurrent = isSignal(rangedVariable);
    return new BasicBlock(assignment, isConcurrent);
  }

  private boolean isSignal(final RangedVariable rangedVariable) {
    final NodeVariable variable = rangedVariable.getVariable();
    final Object userData = variable.getUserData();
    // Assumes the variable's user data is a VariableData; other data fails with
    // ClassCastException.
    return VariableType.isSignal(((VariableData)userData).getVariableType());
  }

  /**
   * A fresh visitor with its own empty node list builds the statements as a standalone
   * Source..Sink fragment for the caller to splice in. It shares the top-level module and the
   * current process.
   */
  private List<CfgNode> getSubGraph(final IGSequentialStatement stmt) {
    final IgStructureCfgVisitor visitor = new IgStructureCfgVisitor(manager, runtimeEnv, getTopLevelModule());
    visitor.setProcess(getProcess());

    // For a sequence, the inherited dispatch visits each statement in order, growing the new
    // visitor's own list.
    visitor.visit(stmt);

    return visitor.getNodes();
  }

  private void processThenBranch(
      final List<CfgNode> ifCfg,
      final Switch switchBlock,
      final Merge merge,
      final IGSequenceOfStatements sos) {

    // The then body runs under the true case and rejoins at the merge.
    final Case thenCase = new Case(NodeValue.newBoolean(true));
    switchBlock.addChild(thenCase);

    final List<CfgNode> thenCfg = getSubGraph(sos);

    CfgUtils.addAsSource(thenCfg, thenCase);
    CfgUtils.addAsSink(thenCfg, merge);

    ifCfg.addAll(thenCfg);
  }

  private void processElseBranch(
      final List<CfgNode> ifCfg,
      final Switch switchBlock,
      final Merge merge,
      final IGSequenceOfStatements sos) {

    final Case elseCase;
    // Both paths create a false case; an empty else links it straight to the merge, otherwise the
    // else body sits between case and merge.
    if (isEmpty(sos)) {
      elseCase = new Case(NodeValue.newBoolean(false));
      elseCase.addChild(merge);
    } else {
      elseCase = new Case(NodeValue.newBoolean(false));
      final List<CfgNode> elseCfg = getSubGraph(sos);

      CfgUtils.addAsSource(elseCfg, elseCase);
      CfgUtils.addAsSink(elseCfg, merge);

      ifCfg.addAll(elseCfg);
    }

    switchBlock.addChild(elseCase);
  }

  private Node createRange(
      final NodeVariable rangeVariable,
      final Node left,
      final Node right,
      final boolean isAscending) {
    final Node expr;

    // Bit-vector bounds use the unsigned BVUGE and BVULE comparisons; all other bounds use
    // GREATEREQ and LESSEQ.
    final boolean areBitVector = ExprUtils.isType(DataTypeId.BIT_VECTOR, left, right);

    final StandardOperation greaterId = areBitVector ? StandardOperation.BVUGE : StandardOperation.GREATEREQ;
    final StandardOperation lessId = areBitVector ? StandardOperation.BVULE : StandardOperation.LESSEQ;

    if (isAscending) {
      expr = ExprUtils.getConjunction(
          new NodeOperation(greaterId, rangeVariable, left),
          new NodeOperation(lessId, rangeVariable, right)
      );
    } else {
      expr = ExprUtils.getConjunction(
          new NodeOperation(lessId, rangeVariable, left),
          new NodeOperation(greaterId, rangeVariable, right)
      );
    }
    return expr;
  }

  /**
   * Splices a fragment in front of this graph's Sink. A single node is linked between the Sink's
   * parent and the Sink, unless both are basic blocks of equal concurrency that is true. In that
   * case its assignments are merged into the existing block and no node is added. A larger
   * fragment loses its Source, its first node goes under the Sink's parent, and the old Sink is
   * removed so the fragment's own Sink takes over.
   */
  private void addNodesToThis(final Collection<CfgNode> nodes) {
    seedGraph();
    // The first SINK in the list is taken; removing the old Sink on multi-node splices keeps it
    // the only one.
    final Sink cfgSink = (Sink) CfgUtils.getNode(getNodes(), CfgNodeType.SINK);

    if (cfgSink == null) {
      throw new IllegalArgumentException(String.format(
          "Can't find %s node at the %s argument.", CfgNodeType.SINK.name(), getNodes().getClass()));
    }

    // Throws unless the Sink has exactly one parent, which every splice here preserves.
    final CfgModelNode cfgSinkParent = cfgSink.getOnlyParent();
    if (nodes.size() == 1) {
      final CfgNode node = nodes.iterator().next();

      // Example: after two signal assignments the graph is Source, one block holding both, then
      // Sink; a variable assignment after them gets its own block.
      if (CfgUtils.isType(CfgNodeType.BASIC_BLOCK, cfgSinkParent, node) &&
          isConcurrent((BasicBlock) node, (BasicBlock)  cfgSinkParent)) {
        ((BasicBlock)cfgSinkParent).addAssignments(((BasicBlock)node).getAssignments());
      } else {
        cfgSink.removeParent(cfgSinkParent);
        cfgSinkParent.addChild(node);
        node.addChild(cfgSink);
        getNodes().add(node);
      }
    } else {
      // Reached only when the size is not one, so an empty collection is the only case rejected
      // here.
      if (nodes.isEmpty()) {
        throw new IllegalStateException("Empty collection.");
      }
      final Source nodesSrc = CfgUtils.getSource(nodes);
      final CfgNode nodesSrcChild = (CfgNode) nodesSrc.getOnlyChild();

      // Removes the fragment's Source from the caller's collection, which therefore must be
      // mutable.
      nodes.remove(nodesSrc);
      nodesSrcChild.removeParent(nodesSrc);

      cfgSinkParent.removeChild(cfgSink);
      cfgSinkParent.addChild(nodesSrcChild);
      getNodes().remove(cfgSink);
      // The fragment's Sink comes along with its nodes and becomes this graph's Sink.
      getNodes().addAll(nodes);
    }
  }

  /**
   * An empty graph is seeded with a bare Source linked to a Sink.
   */
  private void seedGraph() {
    if (getNodes().isEmpty()) {
      final Source src = new Source();
      final Sink sink = new Sink();
      src.addChild(sink);
      getNodes().add(src);
      getNodes().add(sink);
    }
  }

  /**
   * True only when the first block is concurrent and every block matches it: (true, true) gives
   * true, while (false, false) and (true, false) give false.
   */
  private static boolean isConcurrent(final BasicBlock ... blocks) {
    boolean concurrent = blocks[0].isConcurrent();
    for (final BasicBlock block : blocks) {
      if (concurrent != block.isConcurrent()) {
        concurrent = false;
        break;
      }
    }
    return concurrent;
  }

}
