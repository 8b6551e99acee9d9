package se.datadosen.util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Stand-in for the host application's error reporting: an error dialog.
 */
public class Debug {

  public static void showErrorDialog(Component parent, Throwable error) {
    JOptionPane.showMessageDialog(parent, error.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
  }
}
