package ru.galrivex.retrascope.basis;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the files of one kind that an engine wrote.
 */
public final class FileNames implements Entity {
  private final String kind;
  private final List<String> names = new ArrayList<>();

  public FileNames(final String kind) {
    this.kind = kind;
  }

  public void add(final String name) {
    names.add(name);
  }

  public List<String> getList() {
    return names;
  }

  @Override
  public String toString() {
    return kind + " " + names;
  }
}
