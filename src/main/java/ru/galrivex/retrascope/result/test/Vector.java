package ru.galrivex.retrascope.result.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;

/**
 * One step of a test: input transactions, applied in order, and the events that follow them.
 */
public final class Vector {
  private final List<Transaction> transactions = new ArrayList<>();
  private final EventList eventList = new EventList();

  public void addTransaction(final Transaction transaction) {
    transactions.add(transaction);
  }

  public void addEvents(final Collection<Event> events) {
    eventList.addEvents(events);
  }

  public List<Transaction> getTransactions() {
    return transactions;
  }

  public EventList getEventList() {
    return eventList;
  }

  public boolean containsVariable(final String name) {
    return getValue(name) != null;
  }

  /**
   * The value of the last transaction that holds the name, or null.
   */
  public NodeValue getValue(final String name) {
    NodeValue value = null;
    for (final Transaction transaction : transactions) {
      value = transaction.getValues().getOrDefault(name, value);
    }
    return value;
  }

  @Override
  public String toString() {
    return transactions + " " + eventList;
  }
}
