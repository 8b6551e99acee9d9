package se.datadosen.milenix;

/**
 * Stand-in for the host application's plug-in interface: the host calls init once it has loaded
 * the plug-in and onExit when it quits.
 */
public interface MileNixPlugin {

  void init(PluginContext context);

  boolean onExit();
}
