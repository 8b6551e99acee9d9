package se.datadosen.milenix;

import javax.swing.Action;

/**
 * Stand-in for what the host application hands to a plug-in: its context and its Import menu.
 */
public interface PluginContext {

  MileNixContext getMileNixContext();

  void addImportAction(Action action);
}
