package se.datadosen.util;

import javax.swing.AbstractAction;

/**
 * Stand-in for the host application's translated action: Msg calls languageUpdated when the
 * language changes.
 */
public abstract class MultilingualAction extends AbstractAction {

  public MultilingualAction(String name) {
    super(name);
  }

  public abstract void languageUpdated();
}
