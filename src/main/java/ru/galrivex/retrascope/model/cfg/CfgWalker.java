package ru.galrivex.retrascope.model.cfg;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Walks a module: onModuleBegin, then for each process onProcessBegin and the callbacks of every
 * node reached from its Source, each once, then the child modules in the same way.
 */
public final class CfgWalker {
  private final CfgDefaultVisitor visitor;

  public CfgWalker(final CfgDefaultVisitor visitor) {
    this.visitor = visitor;
  }

  public void start(final Module module) {
    visitor.onModuleBegin(module);
    for (final Process process : module.getProcesses()) {
      visitor.onProcessBegin(process);
      final Set<CfgModelNode> visited = Collections.newSetFromMap(new IdentityHashMap<>());
      final Deque<CfgModelNode> queue = new ArrayDeque<>(process.getChildren());
      while (!queue.isEmpty()) {
        final CfgModelNode node = queue.poll();
        if (visited.add(node)) {
          visit(node);
          queue.addAll(node.getChildren());
        }
      }
    }
    for (final Module child : module.getModules()) {
      start(child);
    }
  }

  private void visit(final CfgModelNode node) {
    if (node instanceof BasicBlock) {
      visitor.onBasicBlockBegin((BasicBlock) node);
    } else if (node instanceof Switch) {
      visitor.onSwitchBegin((Switch) node);
    } else if (node instanceof Merge) {
      visitor.onMergeBegin((Merge) node);
    } else if (node instanceof Sink) {
      visitor.onSink((Sink) node);
    }
  }
}
