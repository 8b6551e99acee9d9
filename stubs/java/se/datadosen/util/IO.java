package se.datadosen.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the host application's file helpers.
 */
public class IO {

  /**
   * Closes quietly; null is allowed.
   */
  public static void close(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException ex) {
    }
  }

  public static void writeBytes(byte[] bytes, File file) throws IOException {
    Files.write(file.toPath(), bytes);
  }
}
