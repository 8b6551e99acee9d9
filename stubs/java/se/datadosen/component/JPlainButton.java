package se.datadosen.component;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Stand-in for the host application's borderless button.
 */
public class JPlainButton extends JButton {

  public JPlainButton(Action action) {
    super(action);
    setBorderPainted(false);
    setContentAreaFilled(false);
  }
}
