package ru.galrivex.retrascope.model.efsm;

/**
 * A state, equal to any state of the same id.
 */
public final class EfsmState {
  private final String id;

  public EfsmState(final String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof EfsmState && id.equals(((EfsmState) other).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
