package ru.galrivex.retrascope.model.cfg;

/**
 * A CFG visitor that does nothing; subclasses override the callbacks they need.
 */
public class CfgDefaultVisitor {
  public void onModuleBegin(final Module module) {
    // Empty.
  }

  public void onProcessBegin(final Process process) {
    // Empty.
  }

  public void onBasicBlockBegin(final BasicBlock basicBlock) {
    // Empty.
  }

  public void onSwitchBegin(final Switch switchNode) {
    // Empty.
  }

  public void onMergeBegin(final Merge merge) {
    // Empty.
  }

  public void onSink(final Sink sink) {
    // Empty.
  }
}
