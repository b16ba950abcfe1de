/*
 * Holds a written VHDL testbench file and the set of files it reads, as an Entity. Both are set
 * once in the constructor, and only the testbench path has a getter.
 */
package ru.galrivex.retrascope.result.testbench;

import java.nio.file.Path;
import java.util.Set;

import ru.galrivex.retrascope.basis.Entity;

/**
 * A written VHDL testbench and the files it reads.
 */
public final class VhdlTestbench implements Entity {
  public static final String ENTITY_TYPE_ID = "vhdl-testbench";

  private final Path testbenchFile;
  private final Set<Path> additionalFiles;

  public VhdlTestbench(final Path testbenchFile, final Set<Path> additionalFiles) {
    this.testbenchFile = testbenchFile;
    this.additionalFiles = additionalFiles;
  }

  public Path getTestbenchFile() {
    return testbenchFile;
  }

  @Override
  public String toString() {
    return testbenchFile + " with " + additionalFiles;
  }
}
