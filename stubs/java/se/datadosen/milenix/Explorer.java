package se.datadosen.milenix;

import java.io.File;

/**
 * Stand-in for the host application's file explorer and the folder it shows.
 */
public interface Explorer {

  boolean isProjectLoaded();

  Folder getCurrentFolder();

  interface Folder {

    File getFile();
  }
}
