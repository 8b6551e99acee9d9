package se.datadosen.milenix;

import javax.swing.JFrame;

/**
 * Stand-in for the host application's main window.
 */
public abstract class MileNixFrame extends JFrame {

  protected MileNixFrame(String title) {
    super(title);
  }

  /**
   * Starts a new project; false when the user cancelled it.
   */
  public abstract boolean newProject();
}
