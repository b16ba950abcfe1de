/*
 * Builds an EventList from either a process's sensitivity list or a wait statement's on clause.
 * Both paths gather the signal operations into a list and hand it to one private builder. That
 * builder turns each signal into an any-edge event on the signal's variable.
 */
package ru.galrivex.retrascope.parser.vhdl;

import java.util.ArrayList;
import java.util.List;

import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGProcess;
import org.zamia.instgraph.IGSequentialWait;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.model.basis.RangedVariable;

/**
 * Makes event lists of sensitivity lists: any edge of each signal.
 */
final class EventListFactory {
  private EventListFactory() {}

  static EventList getProcessEventList(final IGProcess process) {
    return getEventList(process.getSensitivityList());
  }

  /**
   * Empty for a wait without an on clause.
   */
  static EventList getEventList(final IGSequentialWait wait) {
    final List<IGOperation> signals = new ArrayList<>();
    // Copies the wait's sensitivity operations by index, so the shared list-based builder serves
    // both entry points.
    for (int i = 0; i < wait.getNumSensitivityOps(); ++i) {
      signals.add(wait.getSensitivityListOp(i));
    }
    return getEventList(signals);
  }

  private static EventList getEventList(final List<IGOperation> signals) {
    final List<Event> events = new ArrayList<>();
    for (final IGOperation signal : signals) {
      // Each signal must translate to a plain variable; an indexed element becomes a BVEXTRACT
      // operation, and this cast then throws ClassCastException.
      final NodeVariable variable = (NodeVariable) IgOperationCfgVisitor.getNode(signal);
      events.add(new Event(new RangedVariable(variable), EventType.ANY_EDGE));
    }
    // An empty sensitivity list gives an empty EventList.
    final EventList list = new EventList();
    list.addEvents(events);
    return list;
  }
}
