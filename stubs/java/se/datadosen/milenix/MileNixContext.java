package se.datadosen.milenix;

/**
 * Stand-in for the host application's context: its main window and its file explorer.
 */
public interface MileNixContext {

  MileNixFrame getFrame();

  Explorer getExplorer();
}
