package ru.galrivex.retrascope.basis;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileCreator {
  private FileCreator() {}

  /**
   * Creates the file and its missing parent directories; an existing file is kept.
   */
  public static File newFile(final String name) throws IOException {
    final File file = new File(name).getAbsoluteFile();
    Files.createDirectories(file.getParentFile().toPath());
    file.createNewFile();
    return file;
  }
}
