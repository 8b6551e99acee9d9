package se.datadosen.component;

import java.awt.Dimension;

import javax.swing.JProgressBar;

/**
 * Stand-in for the host application's busy indicator: an indeterminate progress bar.
 */
public class JProgressSpinner extends JProgressBar {

  public JProgressSpinner(int size, boolean spinning) {
    setIndeterminate(spinning);
    setPreferredSize(new Dimension(size, size / 4));
  }
}
