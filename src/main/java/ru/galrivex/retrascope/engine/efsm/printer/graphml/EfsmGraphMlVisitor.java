package ru.galrivex.retrascope.engine.efsm.printer.graphml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.basis.FileCreator;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.efsm.Action;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModelVisitor;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.Guard;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.graphml.GraphMlUtils;

/**
 * This class converts an EFSM model to GraphML file.
 *
 */
public class EfsmGraphMlVisitor implements EfsmModelVisitor {

  private PrintWriter printWriter;
  private Map<EfsmTransition, Integer> transitionMap;
  private Map<EfsmState, Integer> stateMap;
  /**
   * Counts EFSMs written to the current file and forms the suffix of node IDs.
   */
  private int modelId;

  /**
   * Creates and initializes a file writer for writing in the specified path file.
   *
   * @param fileName Name of output file.
   */
  public void initFile(final String fileName) {
    // FileCreator.newFile supplies the file; an IOException here ends the run as
    // RetrascopeRuntimeException.
    try {
      final File graphMlFile = FileCreator.newFile(fileName);
      // Numbering restarts for each new file.
      modelId = 0;
      final FileWriter fileWriter = new FileWriter(graphMlFile.getAbsoluteFile());
      printWriter = new PrintWriter(new BufferedWriter(fileWriter));
    } catch (IOException e) {
      // The occurred IOException is treated as unrecoverable, so wrap it as
      // RetrascopeRuntimeException and redirect to the upper level.
      throw new RetrascopeRuntimeException(e);
    }
  }

  @Override
  public void onEfsmBegin(final Efsm efsm) {
    GraphMlUtils.onGraphBegin(printWriter, Integer.toString(modelId));
    stateMap = new HashMap<>();
    transitionMap = new HashMap<>();
    // Incremented after the graph header, so the first EFSM's graph ID is "0" while its node IDs
    // end in "_1".
    modelId++;
  }

  @Override
  public void onEfsmEnd(final Efsm efsm) {
    GraphMlUtils.onGraphEnd(printWriter);
  }

  @Override
  public void onStateBegin(final EfsmState state) {
    final int id = getStateId(state);
    // Node ID is the hex state index, "_" and the decimal model number, e.g. index 10 in model 1
    // gives "a_1".
    GraphMlUtils.printNode(printWriter, Integer.toHexString(id) + "_" + Integer.toString(modelId),
                           state.getId(), "ellipse", "#ffcc00");
  }

  /**
   * Assigns indices 0, 1, 2, ... in first-seen order; the map is reset per EFSM, so indices
   * restart for each one.
   */
  private int getStateId(final EfsmState state) {
    final Integer id = stateMap.get(state);
    if (id == null) {
      final int size = stateMap.size();
      stateMap.put(state, size);
      return size;
    } else {
      return id;
    }
  }

  @Override
  public void onStateEnd(final EfsmState state) {
    // Empty.
  }

  @Override
  public void onTransitionBegin(final EfsmTransition transition) {
    // Transitions get indices in first-seen order, reset per EFSM like states.
    Integer transitionId = transitionMap.get(transition);
    if (transitionId == null) {
      int size = transitionMap.size();
      transitionMap.put(transition, size);
      transitionId = size;
    }

    // A transition may be visited before its states, so this can allocate the index that
    // onStateBegin later reuses for the same node.
    final int sourceStateId = getStateId(transition.getSourceState());
    final GuardedAction ga = transition.getGuardedAction();

    // Print guard.
    final String guardId = "Guard" + Integer.toHexString(transitionId) + "_" + Integer.toString(modelId);
    GraphMlUtils.printNode(printWriter, guardId, ga.getGuard().getId(), "diamond", "#0000ff",
                           GraphMlUtils.CROPPING_TEXT);
    GraphMlUtils.printEdge(printWriter, Integer.toHexString(sourceStateId) + "_" + Integer.toString(modelId),
                           guardId);

    // Print action.
    final String actionId = "Action" + Integer.toHexString(transitionId) + "_" + Integer.toString(modelId);
    GraphMlUtils.printNode(printWriter, actionId, ga.getAction().getId(), "rectangle", "#008000",
                           GraphMlUtils.CROPPING_TEXT);
    GraphMlUtils.printEdge(printWriter, guardId, actionId);

    final int destinationStateId = getStateId(transition.getDestinationState());
    GraphMlUtils.printEdge(printWriter, actionId, Integer.toHexString(destinationStateId) + "_" + Integer.toString(modelId));
  }

  @Override
  public void onTransitionEnd(final EfsmTransition transition) {
    // Empty.
  }

  @Override
  public void onGuardedActionBegin(final GuardedAction guardedAction) {
    // Empty.
  }

  @Override
  public void onGuardedActionEnd(final GuardedAction guardedAction) {
    // Empty.
  }

  @Override
  public void onEvent(final Event event) {
    // Empty.
  }

  @Override
  public void onGuardBegin(final Guard guard) {
    // Empty.
  }

  @Override
  public void onGuardEnd(final Guard guard) {
    // Empty.
  }

  @Override
  public void onAssignmentActionBegin(final Action action) {
    // Empty.
  }

  @Override
  public void onAssignmentActionEnd(final Action action) {
    // Empty.
  }

  @Override
  public void onAssignmentBegin(final Assignment statement) {
    // Empty.
  }

  @Override
  public void onAssignmentEnd(final Assignment statement) {
    // Empty.
  }

  @Override
  public void onExpression(final Node expression) {
    // Empty.
  }

  @Override
  public void onEfsmModelBegin(final EfsmModel efsmModel) {
    // Writes the GraphML header once per model, before any graph.
    GraphMlUtils.onGraphMlBegin(printWriter);
  }

  @Override
  public void onEfsmModelEnd(final EfsmModel efsmModel) {
    GraphMlUtils.onGraphMlEnd(printWriter);
    // Closes the writer, so initFile must be called again before visiting another model.
    GraphMlUtils.closeGraphMlFile(printWriter);
  }
}
