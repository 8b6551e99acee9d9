package se.datadosen.milenix;

import java.io.File;

/**
 * Stand-in for the host application's settings. Its program folder is stubs/ of this project, run
 * from the project's root, which holds the placeholder res/image.png.
 */
public class Config {

  private static final Config config = new Config();

  public final File progDir = new File("stubs");

  public static Config getConfig() {
    return config;
  }
}
