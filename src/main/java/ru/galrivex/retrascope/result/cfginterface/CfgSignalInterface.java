/*
 * Holds two port lists as given; they are kept by reference, not copied.
 */
package ru.galrivex.retrascope.result.cfginterface;

import java.util.List;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * The input and output ports of a module, in declaration order.
 */
public final class CfgSignalInterface {
  private final List<NodeVariable> inputs;
  private final List<NodeVariable> outputs;

  /**
   * CfgInterface passes lists it built itself and does not change afterwards.
   */
  public CfgSignalInterface(final List<NodeVariable> inputs, final List<NodeVariable> outputs) {
    this.inputs = inputs;
    this.outputs = outputs;
  }

  public List<NodeVariable> getInputs() {
    return inputs;
  }

  public List<NodeVariable> getOutputs() {
    return outputs;
  }
}
