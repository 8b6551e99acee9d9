package se.datadosen.util;

/**
 * Stand-in for the host application's platform checks.
 */
public class Platform {

  public static boolean isLinux() {
    return System.getProperty("os.name").toLowerCase().contains("linux");
  }
}
